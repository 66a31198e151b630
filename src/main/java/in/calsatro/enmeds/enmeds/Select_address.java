/*
 * Collects a delivery address, checks every field when the button is pressed and sends the address
 * to the server as a GET query, then moves on to Review_Send. The prescription, instruction and
 * pharmacy id extras read in onCreate are passed back to Review_Send both on success and on back
 * press; only success adds the address_selected flag. validate copies the form into the dl*
 * fields, which SaveAddress.GET reads later on a worker thread, so validate must run before any
 * request. Tapping the city or state field shows a can't-be-changed error for two seconds.
 */
package in.calsatro.enmeds.enmeds;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Select_address extends AppCompatActivity implements AdapterView.OnItemSelectedListener ,View.OnClickListener{

    EditText delivery_name, delivery_mobile, delivery_street, delivery_pincode, delivery_doorno,
            delivery_city, delivery_state, delivery_landmark,AreaSpinner;
    TextInputLayout name, mobile, street, pincode, area, doorno, city, state, landmark;
    Button change_address;
    LinearLayout linearLayout;
    ProgressDialog progress;
    LinearLayout focusable;
    TextView spinner_error,errorText;
    /**
     * These dl* fields are filled by validate from the form and read by SaveAddress when it builds
     * the query.
     */
    String pharmacyId;
    String dlName;
    String dlMobile;
    String dlPincode;
    String dlStreet;
    String dlDoorno;
    String dlCity;
    String dlState;
    String dlLandmark;
    String spinnerSelection;
    String url,Instructionss;
    int Position;
    String ServerURL = Constants.SERVER_URL+"/enmeds/buyer/address/address.php";
    static final String KEY_AREANAME = "Areaa";
    static final String KEY_ITEM = "order";
    /**
     * Looked up by the selected item's text in onItemSelected to get the value stored in dlArea.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    /**
     * Set true once onItemSelected sees a selection past position 0.
     */
    boolean choosen = false;
    /**
     * Area sent to the server. validate overwrites it with the AreaSpinner text, replacing any
     * value set by onItemSelected.
     */
    String dlArea ="";
    /**
     * Posts the delayed runnables that clear field errors on the main thread.
     */
    final Handler handler=new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        // Without extras, the three carried values stay null and are passed on as null extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Instructionss = extras.getString("instruction");
            url = extras.getString("prescription");
            pharmacyId = extras.getString("pharmacyid");


        }
        components();
        System.out.println("URL _ Areaafahg"+ServerURL);
        change_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

    }



    /**
     * Binds the form views. City and state get this activity as their click listener, which routes
     * taps to onClick.
     */
    private void components(){
        name=(TextInputLayout)findViewById(R.id.delivery_person_inputLayout);
        mobile=(TextInputLayout)findViewById(R.id.mobile_number_textinput);
        AreaSpinner=(EditText)findViewById(R.id.supported_area);
        street=(TextInputLayout)findViewById(R.id.street);
        pincode=(TextInputLayout)findViewById(R.id.pincode_input_layout);
        doorno=(TextInputLayout)findViewById(R.id.door_no_input_layout);
        city=(TextInputLayout)findViewById(R.id.city_input_layout);
        state=(TextInputLayout)findViewById(R.id.state_input_layout);
        landmark=(TextInputLayout)findViewById(R.id.landmark_input_layout);
        area=(TextInputLayout)findViewById(R.id.area) ;

        delivery_name=(EditText)findViewById(R.id.delivery_person_name);
        delivery_mobile=(EditText)findViewById(R.id.delivery_mobile_number);
        delivery_street=(EditText)findViewById(R.id.delivery_street);
        delivery_pincode=(EditText)findViewById(R.id.delivery_pincode);
        delivery_doorno=(EditText)findViewById(R.id.delivery_door_no);
        delivery_city=(EditText)findViewById(R.id.delivery_city);
        delivery_state=(EditText)findViewById(R.id.delivery_state);
        delivery_landmark=(EditText)findViewById(R.id.delivery_landmark);

        linearLayout=(LinearLayout)findViewById(R.id.select_address_linearLayout);
        change_address=(Button)findViewById(R.id.change_delivery_address);

        delivery_city.setOnClickListener(this);
        delivery_state.setOnClickListener(this);

    }

   /**
    * Runs every check instead of stopping at the first failure, so each bad field shows its own
    * error, cleared after 1800 ms. Each failing check also requests focus, so focus ends on the
    * last failing field in the order name, mobile, pincode, area, street, door number, city,
    * state, landmark. Only when every check passes is the address sent.
    */
   @SuppressLint("ResourceAsColor")
    public void validate() {
        Boolean _valid = true;
        dlName = delivery_name.getText().toString();
        dlMobile = delivery_mobile.getText().toString();
        dlStreet = delivery_street.getText().toString();
        dlPincode = delivery_pincode.getText().toString();
        dlDoorno = delivery_doorno.getText().toString();
        dlCity = delivery_city.getText().toString();
        dlState = delivery_state.getText().toString();
        dlLandmark = delivery_landmark.getText().toString();
        dlArea=AreaSpinner.getText().toString();


        Boolean spinner_choosen = true;

        if (dlName.equals("")) {
            name.setError("Enter name");
            _valid = false;
            delivery_name.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    name.setErrorEnabled(false);
                }
            }, 1800);
        }

        // An empty number gets its own message; a non-empty one must then match isValidPhone.
        if (dlMobile.equals(""))
        {
            mobile.setError("Enter mobile number");
            _valid = false;
            delivery_mobile.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobile.setErrorEnabled(false);
                }
            }, 1800);
        }
        else if(!isValidPhone(dlMobile))
        {
            mobile.setError("Enter a valid mobile number");
            _valid = false;
            delivery_mobile.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobile.setErrorEnabled(false);
                }
            }, 1800);
        }

        // Only length is checked: "56001" (5 characters) fails, while any value of 6 or more
        // characters passes, whether or not it is digits.
        if (dlPincode.equals("") || dlPincode.length() < 6) {
            pincode.setError("Enter valid pincode");
            _valid = false;
            delivery_pincode.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pincode.setErrorEnabled(false);
                }
            }, 1800);
        }

        // The area comes from the AreaSpinner text field, read into dlArea above.
        if(dlArea.equals(""))
        {
            area.setError("Enter your area");
            _valid = false;
            spinner_choosen=false;
            AreaSpinner.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    area.setErrorEnabled(false);
                }
            }, 1800);
        }

        if (dlStreet.equals("")) {
            street.setError("Enter street name");
            _valid = false;
            delivery_street.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    street.setErrorEnabled(false);
                }
            }, 1800);
        }

        if (dlDoorno.equals("")) {
            doorno.setError("Enter door number");
            _valid = false;
            delivery_doorno.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doorno.setErrorEnabled(false);
                }
            }, 1800);
        }

        if (dlCity.equals("")) {
            city.setError("Enter city");
            _valid = false;
            delivery_city.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    city.setErrorEnabled(false);
                }
            }, 1800);
        }

        if (dlState.equals("")) {
            state.setError("Enter state");
            _valid = false;
            state.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    state.setErrorEnabled(false);
                }
            }, 1800);
        }

        if (dlLandmark.equals("")) {
            landmark.setError("Enter landmark");
            _valid = false;
            delivery_landmark.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    landmark.setErrorEnabled(false);
                }
            }, 1800);
        }



        if(_valid) {
            try {
                // Sent once: the button stays off until the server has answered.
                change_address.setEnabled(false);
                progress = new ProgressDialog(this);
                progress.setMessage("Loading");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                progress.show();

                // The request runs on its own thread. The dialog stays up until the server
                // answers; only an address that it stored moves on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // GET ignores its argument. It returns the empty string when the request
                        // throws, and that reply then takes the not-added branch below.
                        final String result = new SaveAddress().GET("");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                // This is a substring test, so any reply that contains Success
                                // counts. Both "Did not work!" and the empty string fail it and
                                // turn the button back on.
                                if (!result.contains("Success")) {
                                    change_address.setEnabled(true);
                                    Snackbar.make(linearLayout,"Delivery address not added, try again",Snackbar.LENGTH_SHORT).show();
                                    return;
                                }
                                Snackbar.make(linearLayout,"Delivery address added",Snackbar.LENGTH_SHORT).show();

                                // The button stays off during this 2000 ms wait, so the address
                                // can't be sent a second time before Review_Send opens.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(Select_address.this, Review_Send.class);
                                        intent.putExtra("prescription", url);
                                        intent.putExtra("instruction",Instructionss);
                                        intent.putExtra("pharmacyid",pharmacyId);
                                        intent.putExtra("address_selected","Success");
                                        startActivity(intent);
                                        finish();
                                    }
                                },2000);
                            }
                        });
                    }
                }).start();


            } catch (Exception e) {
                // Catches only errors while setting up the dialog and starting the thread;
                // failures inside the request are handled in GET.
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the active network is connected or connecting, false when there is none.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }





    /**
     * Reached only for city and state, which components registers. Each tap shows its message for
     * 2000 ms.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.delivery_state){
            state.setError("State can't be changed");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    state.setErrorEnabled(false);
                }
            }, 2000);
        }
        if(view.getId()==R.id.delivery_city){
            city.setError("City can't be changed");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    city.setErrorEnabled(false);
                }
            }, 2000);
        }
    }

    /**
     * Position 0 is skipped, so only later entries set dlArea, looked up in map by the item's
     * text; a label that is not in map gives null.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selected = parent.getItemAtPosition(position).toString();
        if(parent.getId()==R.id.supported_area){
            if(position>0) {
                dlArea = map.get(selected);
                System.out.println("Areaafahg" + dlArea);
                choosen = true;
            }
        }



    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * An inner class, so GET can read the activity's dl* fields directly.
     */
    public class SaveAddress {


        /**
         * The url argument is not used. The request is built from the dl* fields that validate()
         * fills, so validate must run first. On any exception the empty string is returned; the
         * server's answer holds "Success" once it has stored the address.
         */
        public String GET(String url) {

            String buyerId = SessionVariables.getInstance().getBuyerId();

            // Each value is URL-encoded, so spaces and ampersands don't break the query: a street
            // of "MG Road & 5th" is sent as streetname=MG+Road+%26+5th.
            String url2 = Constants.SERVER_URL+"/enmeds/buyer/address/address.php?buyerid=" +encode(buyerId) + "&name=" + encode(dlName) + "&mobileno="
                    + encode(dlMobile) + "&pincode="+encode(dlPincode) +"&area="+encode(dlArea)+"&streetname="+encode(dlStreet)
                    +"&doorno="+encode(dlDoorno) +"&city="+encode(dlCity)+"&state="+encode(dlState)+"&landmark="+encode(dlLandmark);
            String result = "";

            InputStream inputStream = null;
            try {
                Log.i("url","Urlllllll"+url2);
                // create HttpClient
                HttpClient httpclient = new DefaultHttpClient();

                // make GET request to the given URL
                HttpResponse httpResponse = httpclient.execute(new HttpGet(url2));

                // receive response as inputStream
                inputStream = httpResponse.getEntity().getContent();

                // convert inputstream to string
                if (inputStream != null)
                    result = convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";
            } catch (Exception e) {
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        // encode a value for use as a query parameter
        private String encode(String value) {
            try {
                // String.valueOf turns a null field into the text "null" before encoding. UTF-8 is
                // a charset Java always supports, so the raw-text fallback below is not expected
                // to run.
                return URLEncoder.encode(String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return String.valueOf(value);
            }
        }

        // convert inputstream to string
        private String convertInputStreamToString(InputStream inputStream) throws IOException {
            // Lines are joined without their line breaks, and the reader decodes with the
            // platform's default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String result = "";
            String line = "";
            while ((line = bufferedReader.readLine()) != null)
                result += line;
            inputStream.close();
            return result;
        }

    }

    /**
     * Accepts exactly ten digits whose first digit is 6 to 9: "9876543210" passes, while
     * "5876543210", "98765 43210" and "+919876543210" fail. The pattern is compiled again on every
     * call.
     */
    public static boolean isValidPhone(String phone) {
        String regEx = "^[6-9]\\d{9}$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(phone);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns to Review_Send with the same three extras but no address_selected flag, and finishes
     * this screen.
     */
    @Override
    public void onBackPressed(){
        Intent intent=new Intent(Select_address.this, Review_Send.class);
        intent.putExtra("prescription",url);
        intent.putExtra("instruction",Instructionss);
        intent.putExtra("pharmacyid",pharmacyId);
        startActivity(intent);
        finish();
    }
}
