/*
 * Runs the sign-in screen. On creation it starts a background version check against the update
 * endpoint, stores the application context in SessionVariables and wires up the buttons.
 * LoginButton refills remembered credentials and, when a saved "logged" flag exists and the device
 * is online, restores the session and jumps straight to New_Order. Signing in posts the phone
 * number and password on a worker thread and parses the reply through XmlPullParserHandler; a
 * reply containing "Success" leads openMain to save the session ids that the auto-login reads next
 * time. Remember-me fields live in the "loginPrefs" preference file and the session in
 * "LoginPrefs".
 */
package in.calsatro.enmeds.enmeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Login extends AppCompatActivity
{
    SwitchCompat chkRememberMe;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    private Boolean saveLogin;
    LinearLayout help_layout, view;
    ImageButton help_button;
    TextView helpText;
    private static Button SignIn_btn, SignUp_btn, forgotpass_btn;
    String phone, pswd, firstname, version;
    private static EditText Phone, password;
    /**
     * Written by VersionXML on its background thread and read in its onPostExecute; it stays null
     * until a fetch parses a document.
     */
    NodeList nodelist;
    private char menu_login;
    ProgressDialog progress;
    /**
     * Installed version code, compared against the server's minimum in VersionXML.onPostExecute.
     */
    int verCode = 0;
    /**
     * Main-thread handler shared by the delayed screen change in openMain and the help panel
     * timeout.
     */
    final Handler handler = new Handler();
    /**
     * Set by the first back press and cleared after 3000 ms; a second press while it is true
     * closes the screen.
     */
    private Boolean exit = false;
    /**
     * Same name as the session file that LoginButton and openMain open by its literal string.
     */
    public static final String PREFS_NAME = "LoginPrefs";
    /**
     * Counts consecutive failed version fetches across every VersionXML task started from this
     * activity.
     */
    int retryCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //Hide the Action bar.
        getSupportActionBar().hide();
        super.onCreate(savedInstanceState);

        //Initialize the layout page defined in the XML file.
        setContentView(R.layout.activity_login);

        // The version check is only started when online; offline the screen just shows a Snackbar
        // and still sets up the form.
        if (isOnline()) {
            PackageInfo pinfo = null;
            try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String xml_url = Constants.SERVER_URL+"/enmeds/buyer/update/update.php";
                // Started before verCode is set below; that order still works because
                // onPostExecute runs on the main thread only after onCreate has returned.
                new Login.VersionXML().execute(xml_url);
                System.out.println("url" +xml_url);
                verCode = pinfo.versionCode;
                System.out.println("ver=" +verCode);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else {
            // The view field is not assigned yet at this point, so the root layout is looked up
            // directly.
            Snackbar.make(findViewById(R.id.login_page), "Connection failure", Snackbar.LENGTH_SHORT).show();
        }

        SessionVariables.getInstance().setContext(getApplicationContext());
        //Help and helpline views.
        help_button = (ImageButton) findViewById(R.id.helpline_button);
        helpText = (TextView) findViewById(R.id.helpline_text);
        help_layout = (LinearLayout) findViewById(R.id.help_layout);
        // Must be assigned before LoginButton runs, because its Snackbars use view.
        view = (LinearLayout) findViewById(R.id.login_page);

        //Sets up the sign in, sign up and forgot password buttons.
        LoginButton();
    }


    /**
     * A network that is still connecting also counts as online, so true does not guarantee that a
     * request will succeed.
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
     * Binds the form widgets, restores saved state and attaches the three button listeners; the
     * auto-login path may start New_Order and finish the activity, but the listeners below are
     * still attached afterwards.
     */
    public void LoginButton() {

        //Get the editable text box from the XML file, Take the value from the UI and store it within the variable 'phone'
        Phone = (EditText) findViewById(R.id.ed1);

        //Get the editable text box from the XML file, Take the value from the UI and store it within the variable 'password'
        password = (EditText) findViewById(R.id.ed2);

        //Ensure that LOGIN button on the UI is associated with the SignIn_btn defined in the XML file.
        SignIn_btn = (Button) findViewById(R.id.SignIn);

        //Ensure that SIGNUP button on the UI is associated with the SignUP_btn defined in the XML file.
        SignUp_btn = (Button) findViewById(R.id.SignUp);

        //Ensure that FORGOT PASSWORD button on the UI is associated with the forgotpass_btn defined in the XML file.
        forgotpass_btn = (Button) findViewById(R.id.forgotpass);

        //Ensure that Remember Password option in UI is associated with the chkRememberMe defined in the XML file.
        chkRememberMe = (SwitchCompat) findViewById(R.id.rempasswordcheckbox);

        //Restore the saved credentials if Remember Password was enabled.
        loginPreferences = this.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        // Defaults to false when the key is absent, so a fresh install shows empty fields and an
        // unchecked switch.
        saveLogin = loginPreferences.getBoolean("saveLogin", false);
        if (saveLogin == true) {
            Phone.setText(loginPreferences.getString("username", ""));
            password.setText(loginPreferences.getString("password", ""));
            chkRememberMe.setChecked(true);
        }

        // A different file from loginPreferences above: this is the session file that openMain
        // writes after a successful sign-in.
        SharedPreferences pref = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        if (isOnline()) {
            // Only the exact value "logged" counts; an absent key reads as "" and falls through to
            // the login form.
            if (pref.getString("logged", "").toString().equals("logged")) {
                // Restores the four session values so later screens see the same ids they would
                // get after a full sign-in.
                SessionVariables.getInstance().setBuyerId(pref.getString("buyerid", "").toString());
                SessionVariables.getInstance().setPharmacyId(pref.getString("pharmacyid", "").toString());
                SessionVariables.getInstance().setPharmacyname(pref.getString("pharmacyname", "").toString());
                SessionVariables.getInstance().setfirstname(pref.getString("firstname", "").toString());
                Intent I = new Intent(Login.this, New_Order.class);
                startActivity(I);
                // Finishing removes the login screen, so pressing back from New_Order does not
                // return here.
                finish();
            }
        }else{
            Snackbar.make(view, "Connection failure",Snackbar.LENGTH_SHORT).show();
        }

        SignIn_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(isOnline()) {
                    //Assigning the value from the UI to 'phone' and 'pswd' variables.
                    phone = Phone.getText().toString();
                    pswd = password.getText().toString();

                    //When the user has not entered any value and hits the LOGIN button without entering either password or phone number.
                    if (phone.equals("") && pswd.equals("")) {
                        password.setError("Enter your password");
                        Phone.setError("Enter your mobile number");
                    }

                    //When the user has entered the mobile number and left the password field blank.
                    else if (pswd.equals("")) {
                        password.setError("Enter your password");
                    }

                    //When the user has entered the password and left the mobile number field blank.
                    else if (phone.equals("")) {
                        Phone.setError("Enter your mobile number");
                    }

                    //A password was entered: save or clear the remembered credentials and sign in.
                    else {

                        //Login and password checkbox checker
                        if (chkRememberMe.isChecked()) {
                            // Both fields are saved as typed so LoginButton can refill them on the
                            // next start.
                            loginPrefsEditor.putBoolean("saveLogin", true);
                            loginPrefsEditor.putString("username", phone);
                            loginPrefsEditor.putString("password", pswd);
                            loginPrefsEditor.commit();
                        } else {
                            // Unchecking the switch clears every key in loginPrefs, including
                            // saveLogin, so the fields come up empty next time.
                            loginPrefsEditor.clear();
                            loginPrefsEditor.commit();
                        }

                        // Not cancelable, so the user cannot dismiss it while the request runs;
                        // tryLogin dismisses it at its end.
                        progress = new ProgressDialog(Login.this);
                        progress.setMessage("Signing in........");
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setCancelable(false);
                        progress.show();

                        // The sign-in request runs off the main thread because Android does not
                        // allow network I/O on the main thread.
                        Thread mThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                        tryLogin(phone, pswd, firstname); //Call the tryLogIn function with mobile number and password fields.

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        mThread.start();
                    }
                }else{
                    Snackbar.make(view, "Connection failure",Snackbar.LENGTH_SHORT).show();
                }
            }

            // Posts the credentials to the sign-in endpoint and treats the reply as a success only
            // when its text contains "Success", case-sensitive; a body "<status>Success</status>"
            // passes and one holding only "success" does not. All UI work is posted with
            // runOnUiThread because this method runs on the worker thread.
            protected void tryLogin(final String mob_num,String pwd,String name) {

                // encode keeps an '&' or '=' in a password from breaking the form, so "pa&ss" is
                // sent as "pa%26ss".
                String data = "mobileno="+encode(mob_num)+"&"
                        +"password="+encode(pwd)+"&"
                        +"firstname="+encode(name);
                String responseString = null;
                try {
                    URL url = new URL(Constants.SERVER_URL+"/enmeds/buyer/signin/signin.php");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    con.setRequestMethod("POST");
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    wr.close();

                    // Read the response
                    InputStreamReader in = new InputStreamReader(con.getInputStream());
                    BufferedReader reader = new BufferedReader(in);
                    StringBuilder response = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    responseString = response.toString();
                    System.out.println("RESPONSE" + responseString);
                    XmlPullParserHandler xmlPullParserHandler = new XmlPullParserHandler();
                    // The ids and names logged next are read from SessionVariables after parsing,
                    // not from responseString.
                    xmlPullParserHandler.parseXml(responseString);
                    String buyerId = SessionVariables.getInstance().getBuyerId();
                    String myfirstname = SessionVariables.getInstance().getfirstname();
                    System.out.println("firstname=" +myfirstname);
                    System.out.println("buyerId="+buyerId);
                    String  pharmacyId=SessionVariables.getInstance().getPharmacyId();
                    System.out.println("pharmacyId=" +pharmacyId);
                    String pharmacyname = SessionVariables.getInstance().getPharmacyname();
                    System.out.println("pharmacyname=" +pharmacyname);
                    // Close the readers
                    reader.close();
                    in.close();
                    if (responseString.contains("Success")) {
                        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getApplicationContext());
                        String status = sharedPrefManager.getStatus();
                        String myorderId = sharedPrefManager.getOrderid();
                        // Clears the saved order id and status when there is no saved order id,
                        // the id is empty, or the status is "New" in any letter case; an order
                        // with any other status is kept across the login.
                        if (myorderId == null || status.equalsIgnoreCase("New") || myorderId.equalsIgnoreCase("")) {
                            SharedPrefManager.getInstance(getApplicationContext()).setOrderid("");
                            SharedPrefManager.getInstance(getApplicationContext()).setStatus("");
                        }
                        // openMain touches views and starts an activity, so it is posted to the
                        // main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openMain();
                            }
                        });
                    }
                    else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(view, "Login failed",Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure shows the same "Login failed" message as a reply without
                    // "Success".
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(view, "Login failed",Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
                // Reached after both success and failure replies and after an IOException, so
                // those paths close the dialog.
                progress.dismiss();
            }

            // Marks the session as logged in and saves the ids that LoginButton reads to skip this
            // screen next time, then shows a confirmation and opens New_Order 1500 ms later so the
            // Snackbar is seen first.
            public void openMain() {
                SharedPreferences pref = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("logged", "logged");
                editor.putString("buyerid", SessionVariables.getInstance().getBuyerId());
                editor.putString("pharmacyid", SessionVariables.getInstance().getPharmacyId());
                editor.putString("firstname", SessionVariables.getInstance().getfirstname());
                editor.putString("pharmacyname", SessionVariables.getInstance().getPharmacyname());
                editor.commit();
                Snackbar.make(view, "Login Success",Snackbar.LENGTH_SHORT).show();
                //Opens the new order screen after a short delay.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent I = new Intent(Login.this, New_Order.class);
                        startActivity(I);
                        finish();
                    }
                },1500);
            }

            // Accepts any non-null password of six or more characters: "abc123" passes, while
            // "abc12" and null fail.
            private boolean isValidPassword(String password) {
                if (password != null && password.length() >= 6) {

                    return true;
                }

                return false;
            }

            public boolean isValidPhone(String phone) {
                // Ten digits whose first digit is 6 to 9: "9876543210" matches, while "5876543210"
                // and "+919876543210" do not.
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
        });

        //Function defined for the SIGNUP button operation.
        SignUp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Finishing after the screen change means pressing back from the number validation
               // screen does not return to login.
               if(isOnline()) {
                   //Opens the mobile number validation screen when the user clicks on the SIGNUP button.
                   Intent I = new Intent(Login.this, MobileValidate.class);
                   startActivity(I);
                   finish();
               }else{
                   Snackbar.make(view, "Connection failure", Snackbar.LENGTH_SHORT).show();
               }
            }
        });

        forgotpass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the screen change means pressing back from the forgot-password
                // screen does not return to login.
                if(isOnline())
                {
                    Intent I = new Intent(Login.this, Forgot_password.class);
                    startActivity(I);
                    finish();
                }else{
                    Snackbar.make(view, "Connection failure",Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Two back presses within 3000 ms close the screen; the first press only shows a hint and sets
     * exit.
     */
    @Override

    public void onBackPressed() {

        if (exit) {
            finish();
        }
        else {
            Toast.makeText(this, "Press 'back' again to exit.",Toast.LENGTH_SHORT).show();
            exit = true;
            // Clears the flag after 3000 ms, so a slower second press starts the sequence again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Swaps the help button for the help panel and swaps it back after 2000 ms, using the shared
     * handler.
     */
    public void displayHelpline(View view){
        help_button.setVisibility(View.GONE);
        help_layout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                help_layout.setVisibility(View.GONE);
                help_button.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }
    public void callHelpline(View view){
        // ACTION_DIAL opens the dialer with the helpline number filled in without placing the
        // call; the login screen is then finished.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:+91 5555550100"));
        startActivity(intent);
        finish();
    }

    //Form-encodes a request value so characters like '&', '=' and '+' are sent intact.
    private static String encode(String value) {
        // Works like encode in CreateOrders: a null value is sent as the text null, and the raw
        // value is used only if UTF-8 is unavailable.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    //Version check.
    private class VersionXML extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads and parses the update XML off the main thread and keeps only the list of
         * "enmeds" elements in nodelist; an exception is printed and leaves nodelist unchanged.
         */
        protected Void doInBackground(String... params) {
            try {

                URL url = new URL(params[0]);
                System.out.println("neworder_xml_delivered_url" +url);
                final XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                System.out.println("neworder_xml_delivered_xml="+xml);
                Document doc = parser.getDomElement(xml);
                doc.getDocumentElement().normalize();
                nodelist = doc.getElementsByTagName("enmeds");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * For each "enmeds" element it reads "minimum" and sends the user to the Version screen
         * when the installed code is lower; installed 5 with minimum "7" opens Version and
         * finishes login, while minimum "5" does nothing. An empty element list runs no loop and
         * schedules no retry.
         */
        @Override
        protected void onPostExecute(Void result) {

            if(nodelist != null)
            {
            for (int i = 0; i < nodelist.getLength(); i++) {
                Node node = nodelist.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element fstElmnt = (Element) node;
                    version = getNode("minimum", fstElmnt);
                    String minimum = getNode("minimum", fstElmnt);
                    // An absent or empty minimum is treated as a failed fetch and retried.
                    if (minimum.equals("")) {
                        retryCount++;
                        System.out.println("count" + retryCount);
                        // The count reaches 4 on the fourth consecutive failure, so at most four
                        // requests are made (the first plus three retries) before giving up, and
                        // the reset lets a later check start over.
                        if (retryCount > 3) {
                            retryCount =0;
                            return;
                        }
                        String xml_url = Constants.SERVER_URL+"/enmeds/buyer/update/update.php";
                        // Each retry uses a new task because an AsyncTask instance can be executed
                        // only once.
                        new Login.VersionXML().execute(xml_url);
                        return;
                    }
                    System.out.println("ver=" + version);
                    System.out.println("verc=" +verCode);
                    if ((verCode < Integer.parseInt(version))) {
                        Intent intent = new Intent(Login.this, Version.class);
                        startActivity(intent);
                        finish();

                    }
                }
            }
        }else
        {
            // nodelist is still null here only when no fetch has produced a document yet; the same
            // retry limit applies as above.
            if(nodelist == null) {

                retryCount++;
                System.out.println("count" + retryCount);
                if (retryCount > 3) {
                    retryCount =0;
                    return;
                }
                String xml_url = Constants.SERVER_URL+"/enmeds/buyer/update/update.php";
                new Login.VersionXML().execute(xml_url);
            }
        }
        }
    }

    /**
     * Returns the value of the first child node of the first sTag element under eElement, or ""
     * when the tag or its child is missing; <minimum>12</minimum> gives "12" and <minimum/> gives
     * "".
     */
    private static String getNode(String sTag, Element eElement) {
        String value = "";
        if (!(eElement.getElementsByTagName(sTag).item(0) == null)) {
            NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
            if (!(nlList == null)) {
                Node nValue = nlList.item(0);
                if (!(nValue == null)) {
                    value = nValue.getNodeValue();
                }
            }
        }
        return value;
    }

}
