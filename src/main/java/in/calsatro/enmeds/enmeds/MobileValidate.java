/*
 * Collects the sign-up phone number with a country picker, checks only its length, and hands both
 * the bare number and the "+"-prefixed international form to VerifyPhoneActivity before closing
 * itself. Country names and codes come from CountryData and are matched by the spinner's position.
 * No request is sent from this screen; the online check only decides whether the user may move on.
 */
package in.calsatro.enmeds.enmeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileValidate extends AppCompatActivity {
    private EditText editText;
    String number, phoneNumberwithcode;
    LinearLayout mobileValidate;
    private Spinner spinner;
    ProgressDialog progress;
    public static final String PREFS_NAME = "LoginPrefs";
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobileno);
        getSupportActionBar().hide();

        //initializing objects
        editText = (EditText) findViewById(R.id.editTextPhone);
        mobileValidate = (LinearLayout) findViewById(R.id.mobilevalidate);
        spinner = (Spinner) findViewById(R.id.spinnerCountries);

        // The spinner shows countryNames, and the click handler reads countryAreaCodes at the same
        // index, so the two arrays must stay in the same order and length.
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, CountryData.countryNames));

        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()) {
                    //getting the current country code
                    String code = CountryData.countryAreaCodes[spinner.getSelectedItemPosition()];

                    // trim drops surrounding spaces before the length check, so "  12345 " counts
                    // as five characters.
                    number = editText.getText().toString().trim();

                    // Only length is checked: "12345" is rejected, "123456" passes, and non-digit
                    // characters are not rejected here.
                    if (number.isEmpty() || number.length() <= 5) {
                        editText.setError("Valid number is required");
                        editText.requestFocus();
                        return;
                    }

                    // The code is inserted as stored, so a code of "91" with the number
                    // "9876543210" gives "+919876543210".
                    phoneNumberwithcode = "+" + code + number;


                    progress = new ProgressDialog(MobileValidate.this);
                    progress.setMessage("Loading");
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setCancelable(false);

                    // VerifyPhoneActivity receives the full number under "phonenumber" and the
                    // bare number under "phone"; finishing means pressing back from there does not
                    // return to this screen.
                    Intent intent = new Intent(MobileValidate.this, VerifyPhoneActivity.class);
                    intent.putExtra("phonenumber", phoneNumberwithcode);
                    intent.putExtra("phone", number);
                    startActivity(intent);
                    finish();
                }else{
                    Snackbar.make(mobileValidate,"No internet connection !",Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Ten digits starting with 6 to 9: "9876543210" passes, while "98765" and "+919876543210"
     * fail.
     */
    public static boolean isValidPhone(String phone) {
        String expression = "^[6-9]\\d{9}$";
        CharSequence inputStr = phone;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A network that is still connecting also counts as online.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back only closes this screen; it does not start Login again.
        finish();
    }
}
