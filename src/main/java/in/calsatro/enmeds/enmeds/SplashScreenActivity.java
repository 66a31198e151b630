/*
 * Splash screen that fades in the logo and, when a network is available, fetches a version XML in
 * the background and compares its "minimum" value with the installed versionCode. An older install
 * goes to the Version screen after 1.5 s. Otherwise the "logged" flag in LoginPrefs chooses
 * between New_Order and MobileValidate after 3 s. A missing response or missing minimum is
 * refetched until the fourth failure in a row, which shows the connection-failure dialog, as does
 * starting offline. That dialog's button only closes the activity.
 */
package in.calsatro.enmeds.enmeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreenActivity extends AppCompatActivity
{
    Typeface face;
    private Context mContext;
    ImageView enmeds;
    String phone;

    /**
     * Delay in milliseconds before leaving the splash screen for the main or signup screen.
     */
    int SPLASH_TIME_OUT = 3000;
    LinearLayout layout,help_layout;
    LinearLayout view;
    ProgressDialog progress;
    String firstname;
    Animation animation_fade;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        layout = (LinearLayout)findViewById(R.id.connectionfailure);
        // Inflated once with no parent; connectionFailureDialoge reuses this view and its retry
        // button.
        helpLayoutView = LayoutInflater.from(this).inflate(R.layout.connection_failure_layout, null);
        retry = (Button)helpLayoutView.findViewById(R.id.retryButton);

        enmeds=(ImageView)findViewById(R.id.enmeds);

        animation_fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        enmeds.startAnimation(animation_fade);

        mContext=SplashScreenActivity.this;

        if(isOnline()) {
            try {
                String ver_xml=Constants.SERVER_URL +"/enmeds/buyer/update/update.php";
                new VersionXML().execute(ver_xml);
                // Read after the task starts, but onPostExecute runs on the main thread only after
                // onCreate returns, so verCode is already set when updateIntent compares it.
                verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                System.out.println("versionCode" + verCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        else{
            connectionFailureDialoge();
        }
    }

    public void updateOkay(){

        // LoginPrefs is a different file from SharedPrefManager's "MyPref".
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        phone = settings.getString("Username", "");
        Log.i("","Username_nmnmj"+ phone);
        System.out.println("Login preference"+phone);

        Log.i("gbbn", "my_values" + settings.getString("logged", ""));
        // A missing "logged" key reads as "", so a fresh install goes to signup.
        if (settings.getString("logged", "").equals("logged")) {
            // updateOkay is reached from onPostExecute on the main thread, where runOnUiThread
            // runs the block at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        openMain();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            signup();
        }
    }

    private void signup() {
        final Intent intent = new Intent(this, MobileValidate.class);
        // handler was created on the main thread during field initialisation, so the delayed start
        // runs there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }



    public void openMain() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor =settings.edit();
        // Re-stores the flag that led here, keeping the user treated as logged in on later
        // launches.
        editor.putString("logged", "logged");
        editor.apply();
        final Intent intent = new Intent(this, New_Order.class);
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                    finish();
                                }
                            }, SPLASH_TIME_OUT /* Duration of wait */);
    }


    public static final String PREFS_NAME = "LoginPrefs";

    /**
     * Stays 0 if the package lookup fails, so any positive server minimum then sends the user to
     * the Version screen.
     */
    int verCode=0;
    Boolean isUpdated=true;
    AlertDialog alertDialog;
    AlertDialog.Builder alertDialogBuilder;
    final Handler handler = new Handler();
    View helpLayoutView;
    Button retry;
    int version;
    /**
     * Shared by every chained VersionXML run and by both failure branches of onPostExecute.
     */
    int retryCount=0;
    public void updateIntent(){
        // For example, installed 5 with minimum 7 opens Version, while minimum 5 or lower
        // continues to login.
        if(verCode<version) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashScreenActivity.this, Version.class);
                    startActivity(intent);
                    finish();
                }
            }, 1500L);
        }
        else
        {
            updateOkay();
        }
    }

    /**
     * A new instance is created for each retry, because an AsyncTask can execute only once.
     */
    private class VersionXML extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Any exception in fetching or parsing leaves nodeList as it was, which is null on the
            // first attempt, so onPostExecute takes the retry path.
            try {
                URL url = new URL(params[0]);
                System.out.println("neworder_xml_delivered_url" + url);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                System.out.println("neworder_xml_delivered_xml=" + xml);
                Document doc = parser.getDomElement(xml);
                doc.getDocumentElement().normalize();
                // Assigned on the background thread and read in onPostExecute after the task
                // completes.
                nodeList = doc.getElementsByTagName("enmeds");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(nodeList!=null){
                // Each "enmeds" element that has a minimum calls updateIntent. An empty list
                // matches nothing, so neither navigation nor a retry happens.
                for(int i=0;i<nodeList.getLength();i++){
                    Node nNode = nodeList.item(i);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;

                        if(getNode("minimum", eElement).equals("")){
                            // No minimum version in the response: retry, at most 3 times
                            retryCount++;
                            System.out.println("count" + retryCount);
                            // The counter is shared with the null-list branch below. The fourth
                            // consecutive failure resets it and shows the connection-failure dialog.
                            if (retryCount > 3) {
                                retryCount=0;
                                connectionFailureDialoge();
                                return;
                            }
                            String ver_xml=Constants.SERVER_URL +"/enmeds/buyer/update/update.php";

                            new VersionXML().execute(ver_xml);
                            return;
                        }
                        else {
                            // A non-numeric minimum throws NumberFormatException here, and nothing
                            // in this method catches it.
                            version=Integer.parseInt(getNode("minimum", eElement));

                            System.out.println("versionCodePhp"+version);
                            System.out.println("verc="+verCode);

                            updateIntent();
                        }

                    }
                }}
            else if(nodeList==null){
                retryCount++;
                System.out.println("count" + retryCount);
                // Three retries are allowed. The fourth consecutive null result resets the count
                // and shows the failure dialog.
                if (retryCount > 3) {
                    retryCount=0;
                    connectionFailureDialoge();
                    return;
                }
                String ver_xml=Constants.SERVER_URL +"/enmeds/buyer/update/update.php";

                new VersionXML().execute(ver_xml);
            }
        }
    }
    NodeList nodeList;
    /**
     * Builds a fresh dialog around the shared helpLayoutView each time it is called. The builder's
     * non-cancelable setting is overridden on the created dialog, so it can be dismissed.
     */
    public void connectionFailureDialoge(){
        alertDialogBuilder = new AlertDialog.Builder(SplashScreenActivity.this);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setView(helpLayoutView);

        alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);

        // The button does not refetch. It dismisses the dialog and closes the splash activity.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns the value of the first child node of the first matching tag, or "" when the tag or
     * its content is absent. For example, <minimum>7</minimum> gives "7", and <minimum/> gives "".
     */
    private static String getNode(String tag, Element element)
    {
        if (element.getElementsByTagName(tag).item(0) == null) {
            return "";
        }
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        if (nodes == null){
            return "";}
        Node node = nodes.item(0);
        if (node == null){
            return "";}
        return node.getNodeValue();
    }

    /*-----------------------------------------Checking Service Availablility---------------------------------------------*/

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Only checks for an active connected or connecting network, not whether the server can be
        // reached.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }




}
