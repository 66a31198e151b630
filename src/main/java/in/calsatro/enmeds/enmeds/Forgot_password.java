/*
 * Asks the server to text a buyer their password. A click checks connectivity, then the field,
 * then sends the number to the forgotpassword endpoint on a worker thread. The outcome is posted
 * back to the UI thread as a Snackbar. Back leads to Login.
 */
package in.calsatro.enmeds.enmeds;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Takes the registered mobile number; the server sends the password to it.
 */
public class Forgot_password extends AppCompatActivity {
    EditText mobile;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().hide();
        mobile = (EditText) findViewById(R.id.forgot_mobile);
        linearLayout = (LinearLayout) findViewById(R.id.forgot_password_layout);

        findViewById(R.id.send_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that leading or trailing spaces do not fail the emptiness and phone
                // checks.
                final String number = mobile.getText().toString().trim();
                // The checks run in order and only the first failure is shown: being offline is
                // reported before any field error.
                if (!isOnline()) {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                } else if (number.equals("")) {
                    mobile.setError("Enter your mobile number");
                } else if (!Select_address.isValidPhone(number)) {
                    mobile.setError("Enter a valid mobile number");
                } else {
                    // The request runs off the main thread, because Android refuses network calls
                    // on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String xml = new XMLParser().getXmlFromUrl(Constants.SERVER_URL
                                    + "/enmeds/buyer/forgotpassword/forgotpassword.php?mobileno=" + Uri.encode(number));
                            // Any answer containing "Success" counts as sent. A null answer from
                            // XMLParser (a failed request) or any other text shows the
                            // not-registered message.
                            final String message = xml != null && xml.contains("Success")
                                    ? "Your password has been sent to " + number
                                    : "This mobile number is not registered";
                            // Snackbar must be shown from the UI thread, so the worker hands the
                            // message over here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(linearLayout, message, Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * True when there is an active network that is connected or still connecting; no active
     * network (null) gives false.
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
    public void onBackPressed() {
        startActivity(new Intent(this, Login.class));
        finish();
    }
}
