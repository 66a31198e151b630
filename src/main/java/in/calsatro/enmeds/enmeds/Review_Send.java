/*
 * Screen where a buyer reviews a prescription order and sends it to a chosen pharmacy. onCreate
 * copies the intent extras (instruction, prescription URL, pharmacy id) into the SessionVariables
 * singleton, then starts two AsyncTasks that fetch pharmacy and buyer details as XML and fill the
 * views, retrying through the shared retryCount. The send button checks connectivity, the
 * agreement checkbox and buyerAddress, then runs a worker thread that calls CreateOrders,
 * schedules the confirmation, posts the Firebase token and requests a mail notification.
 * buyerAddress, mobilee and mailidd are set only when those XML tasks succeed, so the send, call
 * and mail paths rely on the tasks having finished first. A broadcast receiver for registration
 * and push intents is registered in onResume and removed in onPause.
 */
package in.calsatro.enmeds.enmeds;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements View.OnClickListener so the credit and debit card layouts can share one handler,
 * onClick, which only reports that cash on delivery is the sole option.
 */
public class Review_Send extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = New_Order.class.getSimpleName();
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 200;
    TextView textview2,textview3,change_delivery_address;
    private static final int PICK_FILE_REQUEST = 1;
    public static final String IMAGE_EXTENSION = "jpg";
    public static final String VIDEO_EXTENSION = "mp4";
    public static final String GALLERY_DIRECTORY_NAME = "EnMeds";
    private String SERVER_URL = Constants.SERVER_URL+"/enmeds/buyer/upload/upload3.php";
    /**
     * SharedPreferences file holding the logged-in buyer's "buyerid", read in onCreate and used
     * for the buyer-detail retry URLs.
     */
    public static final String PREFS_NAME = "LoginPrefs";
    LinearLayout linearLayout,Instruction_layout,change_address_layout;
    LinearLayout textlayout;
    LinearLayout preslayout;
    CheckBox agree;
    LinearLayout creditCradLayout,debitCardLayout;
    ProgressDialog progress,progress1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * from the order worker thread still run on the UI thread and may touch views.
     */
    final Handler handler = new Handler();
    public static final int REQUEST_PERMISSION_CODE = 10;

    RoundedImageView Prescription,profile;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private String selectedFilePath;
    TextView buyer_name,buyer_contact;
    TextView buyer_address,ins;
    TextView pharmacy_name;
    TextView pharmacy_address;
    TextView pharmacy_contact;
    String Buyername;
    String Instructionss;
    int position = 0;
    Button Send_to_pharmacy,Update,button3;
    String url;
    String profileImageUrl;
    String spinnerSelection;
    /**
     * Written by PharmacydetailsXML.doInBackground on a background thread and read in its
     * onPostExecute; a failed fetch leaves whatever value an earlier run stored, which is null on
     * the first run.
     */
    NodeList  nodelist;
    /**
     * Same role as nodelist, but for the buyer-details task.
     */
    NodeList  buyerNodeList;
    /**
     * Bundle key under which selectedFilePath survives activity recreation.
     */
    public static final String KEY_IMAGE_STORAGE_PATH = "image_path";
    /**
     * Built in onCreate, registered in onResume for two actions and unregistered in onPause, so it
     * only receives while the screen is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * buyerAddress, mobilee and mailidd stay null until the XML tasks fill them; the send button
     * treats a null buyerAddress as "no delivery address yet".
     */
    String buyerId,pharmacyId,orderid,buyerAddress,mobilee,mailidd,refreshedToken;
    /**
     * Endpoint that receives the buyer id and Firebase token as a form POST from InsertData.
     */
    String fbURL =  Constants.SERVER_URL+"/enmeds/buyer/orders/tokenupdate.php";

    HashMap<String,String> map = new HashMap<>();
    HashMap<String,String> map2 = new HashMap<>();

    Button viewImage1,viewImage2;
    EditText txtRegId;

    /**
     * Screen position of the prescription image, set in onWindowFocusChanged; it is null until the
     * window first changes focus, and prescription taps are ignored until then.
     */
    Point p;

    public static final int BITMAP_SAMPLE_SIZE = 8;
    TextView txtMessage;
    private TextView txtDescription;
    String pharmacyname,address_selected;
    /**
     * One counter shared by both XML tasks, so failures of either count toward the same limit; for
     * example pharmacy fails (1), buyer fails (2), pharmacy retry fails (3), buyer retry fails (4
     * > 3) and the buyer task gives up.
     */
    int retryCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a launcher MAIN intent starts this activity while it is not the root of its task,
        // this instance finishes at once instead of stacking a second copy over the existing task.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        setContentView(R.layout.review_page);
        // The singleton keeps this activity as its context; later session reads and writes in this
        // class go through it.
        SessionVariables.getInstance().setContext(this);
        // Session value first; it is replaced below by the "pharmacyid" extra when extras are
        // present.
        pharmacyId = SessionVariables.getInstance().getPharmacyId();
        Log.i("pharmacy", "pharmacy" +pharmacyId);
        SessionVariables.getInstance().getfirstname();
        pharmacyname = SessionVariables.getInstance().getPharmacyname();
        change_delivery_address=(TextView) findViewById(R.id.change_delivery_address);
        change_delivery_address.setText("Change");
        Send_to_pharmacy = findViewById(R.id.send_to_pharamcy);
        Update = findViewById(R.id.Update);
        viewImage1 = findViewById(R.id.TakePhoto);
        agree=findViewById(R.id.checkBox);
        Prescription = findViewById(R.id.Prescription);
        ins = (TextView) findViewById(R.id.instruction);
        creditCradLayout = findViewById(R.id.creditCardLayout);
        debitCardLayout = findViewById(R.id.debitCardLayout);
        buyer_name = (TextView) findViewById(R.id.buyer_name);
        buyer_address=(TextView) findViewById(R.id.buyer_address);
        buyer_contact=(TextView) findViewById(R.id.buyer_contact);
        textlayout = findViewById(R.id.edit_pendingorder);
        preslayout = findViewById(R.id.preslayout);
        textview2 = findViewById(R.id.textview2);
        textview3 = findViewById(R.id.textview3);
        profile = findViewById(R.id.pharmacy_image);
        pharmacy_name = (TextView) findViewById(R.id.pharmacy_name);
        pharmacy_address = (TextView) findViewById(R.id.pharmacy_address);
        pharmacy_contact= (TextView) findViewById(R.id.pharmacy_contact);
        Instruction_layout=findViewById(R.id.instruction_layout);
        linearLayout= findViewById(R.id.welcome_screen);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to an empty string when no buyer id has been saved.
        buyerId = prefs.getString("buyerid","");

        Log.i("", "buyerid" + buyerId);

        // Extras come from New_Order or Select_address; without them url and Instructionss stay
        // null.
        Bundle bub = getIntent().getExtras();
        if (bub != null) {
            Instructionss = bub.getString("instruction");
            SessionVariables.getInstance().setInstruction(Instructionss);
            url = bub.getString("prescription");
            pharmacyId=bub.getString("pharmacyid");
            SessionVariables.getInstance().setPharmacyId(pharmacyId);
            SessionVariables.getInstance().setImageurl(url);
            address_selected=bub.getString("address_selected");
            Glide.with(getApplication()).load(url).into(Prescription);

            System.out.println("imageUrl11112"+Instructionss);
            // An empty instruction hides the instruction block; any other text is shown in it.
            if (Instructionss.equals("")){
                Instruction_layout.setVisibility(View.GONE);
            }else{
                ins.setText(Instructionss);
                Instruction_layout.setVisibility(View.VISIBLE);
            }
        }

        // Written again outside the extras check, so with no extras the session ends up holding
        // null for both values.
        SessionVariables.getInstance().setPrescriptionPath(url);
        SessionVariables.getInstance().setInstruction(Instructionss);

        progress1 = new ProgressDialog(this);
        progress1.setMessage("Loading");
        progress1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress1.setCancelable(false);
        // execute below returns immediately, so this dialog is dismissed right after both requests
        // are started, not when they finish.
        progress1.show();
        Log.i("idl", "pharmacy id jjjjdjjdjjd"+pharmacyId);
        // Pharmacy id is appended unencoded; the response is parsed by PharmacydetailsXML.
        String urll = Constants.SERVER_URL+"/enmeds/buyer/getpharmacydetails/getpharmacydetails.php?pharmacyid="+pharmacyId;
        new PharmacydetailsXML().execute(urll);

        System.out.println("Address_"+address_selected);

        System.out.println("Address_null");
        // First buyer request uses the session buyer id, while the retries inside buyerXML use the
        // buyerId read from preferences.
        String buyerurl = Constants.SERVER_URL+"/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid="+SessionVariables.getInstance().getBuyerId();
        new buyerXML().execute(buyerurl);
        progress1.dismiss();
        spinnerSelection = pharmacyname;

        // "registrationComplete" subscribes to the "global" topic and logs the stored registration
        // id; "pushNotification" toasts the message and copies it into txtMessage when that view
        // is bound.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    Review_Send.this.displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");

                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();

                    if (Review_Send.this.txtMessage != null)
                        Review_Send.this.txtMessage.setText(message);
                }
            }
        };


        // Both payment options route to this activity's onClick, which only shows the
        // cash-on-delivery notice.
        creditCradLayout.setOnClickListener(this);
        debitCardLayout.setOnClickListener(this);
        change_delivery_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current prescription, instruction and pharmacy so Select_address can
                // build the next review screen, and finishes this one so it is not left
                // underneath.
                final Intent d_add = new Intent(Review_Send.this, Select_address.class);
                d_add.putExtra("prescription", url);
                d_add.putExtra("instruction", Instructionss);
                d_add.putExtra("pharmacyid", pharmacyId);
                startActivity(d_add);
                finish();


            }
        });
        pharmacy_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only get a toast; online taps confirm first before dialling.
                if(isOnline()){
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new  android.support.v7.app.AlertDialog.Builder(Review_Send.this);
                    alertDialogBuilder.setTitle("Make a call");
                    alertDialogBuilder
                            .setMessage("Are you sure want to place a call?")
                            .setPositiveButton("Call",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // isPermissionGranted asks for CALL_PHONE and returns false
                                    // when it is missing, so call_action is skipped for this tap.
                                    if (isPermissionGranted()) {
                                        call_action();
                                    }
                                }
                            })
                            .setNegativeButton("DISMISS",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
                    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else{
                    Toast.makeText(Review_Send.this, "No internet connectivity...!", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Opens the full-screen zoomable prescription popup at the position captured in p; a null
        // p means the layout position is not known yet and the tap does nothing.
        Prescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()) {
                    if(p != null) {
                        Review_Send.this.showPopup(Review_Send.this, p);
                    }
                }
                else{
                    Snackbar.make(linearLayout, "No internet connection!" ,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });
        Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()){
                    // Returns to New_Order with the current instruction and prescription URL under
                    // the "instructions" and "url" keys, and finishes this screen.
                    Intent d_add = new Intent(Review_Send.this, New_Order.class);
                    d_add.putExtra("instructions", Instructionss);
                    d_add.putExtra("url", url);
                    System.out.println("jayanth="+SessionVariables.getInstance().getImageurl());
                    startActivity(d_add);
                    finish();
                }
                else{
                    Snackbar.make(linearLayout, "No internet connection!" ,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Sending requires, in order: a network connection, the payment agreement checkbox ticked,
        // and buyerAddress loaded; each failed check shows its own message.
        Send_to_pharmacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()){
                    if (agree.isChecked()){
                        System.out.println("buyerAddress_"+buyerAddress);
                        // buyerAddress is set only when buyerXML finds a non-empty delivery name,
                        // so non-null means the buyer details have loaded.
                        if (buyerAddress != null) {
                            agree.setError(null);
                            // Order creation and the mail request are blocking network calls, so
                            // they run on this worker thread and post UI changes back with
                            // runOnUiThread or handler.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    String path;
                                    path = SessionVariables.getInstance().getPrescriptionPath();
                                    System.out.println("buyerAddress_"+path);
                                    // A prescription URL from the extras is required to place the
                                    // order; without it, and with no session path either, the user
                                    // is sent back to New_Order.
                                    if(Review_Send.this.url != null) {
                                        // Dialogs must be created on the UI thread, hence the hop
                                        // before the blocking call.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress = new ProgressDialog(Review_Send.this);
                                                progress.setMessage("Placing order");
                                                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progress.setCancelable(false);
                                                progress.show();
                                            }
                                        });
                                        Log.d(Review_Send.TAG, "asd: " + Review_Send.this.url);
                                        try {
                                            // A null result from createOrders counts as failure:
                                            // the dialog is dismissed, a retry message shown, and
                                            // the return skips the token and mail steps.
                                            if (new CreateOrders().createOrders() == null) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        Snackbar.make(linearLayout, "Order not placed, try again", Snackbar.LENGTH_LONG).show();
                                                    }
                                                });
                                                return;
                                            }
                                            // The order is placed: say so once its dialog has been up a while.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    Review_Send.this.confirm_order();
                                                }
                                            }, 1500);
                                            // These run on the worker thread while the delayed
                                            // confirmation waits: log the stored registration id,
                                            // fetch and post the Firebase token, then send the
                                            // mail notification request synchronously.
                                            Review_Send.this.displayFirebaseRegId();
                                            Review_Send.this.onTokenRefresh();
                                            new MailNotification().GET("");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        // Only a missing session path triggers the fallback to
                                        // New_Order.
                                        if (path==null){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(Review_Send.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                                    final Intent d_add = new Intent(Review_Send.this, New_Order.class);
                                                    startActivity(d_add);
                                                    finish();


                                                }
                                            });
                                        }

                                    }
                                }
                            });

                            thread.start();
                        }
                        else{
                            // Shows the address prompt, then after 2000 ms opens Select_address
                            // with the same three extras; this screen is not finished here.
                            Review_Send.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(linearLayout,"Enter delivery address",Snackbar.LENGTH_LONG).show();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Intent d_add = new Intent(Review_Send.this, Select_address.class);
                                            d_add.putExtra("prescription", url);
                                            d_add.putExtra("instruction", Instructionss);
                                            d_add.putExtra("pharmacyid", pharmacyId);
                                            startActivity(d_add);
                                        }
                                    },2000);
                                }
                            });

                        }
                    } else {
                        Review_Send.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The error is set on the checkbox itself so it shows next to the
                                // unticked box.
                                agree.setError("Please agree to pay the invoice upon receiving medicines");
                            }
                        });

                    }
                }else{
                    Snackbar.make(linearLayout, "No internet connection!" ,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });

    }
    /**
     * On API 23 and above checks CALL_PHONE at runtime and, when missing, starts a permission
     * request with code 1 and returns false; below API 23 the install-time grant is assumed and it
     * returns true.
     */
    public boolean isPermissionGranted() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG","Permission is granted");
                return true;
            } else {

                Log.v("TAG","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v("TAG","Permission is granted");
            return true;
        }
    }
    /**
     * Dials "+91" followed by mobilee, which buyerXML fills from the "deliverymobileno" field.
     */
    public void call_action() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:+91" + mobilee));
        // ACTION_CALL needs CALL_PHONE, so without it the method returns without starting the
        // call.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;

        }

        startActivity(callIntent);
    }
    /**
     * Inflates popup_layout, loads the prescription URL into its image with Glide, attaches
     * PhotoViewAttacher for pinch zoom, and shows a focusable full-screen PopupWindow at p.
     */
    private void showPopup(Activity context, Point p) {
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater
                = (LayoutInflater)context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // With a non-null viewGroup the inflated content is attached to it and viewGroup is
        // returned; with null the inflated view comes back unattached.
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);

        ImageView msc = (ImageView) layout.findViewById(R.id.presacrtionpath1);

        Glide.with(getApplication()).load(url).into(msc);

        PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(msc);
        photoViewAttacher.update();

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);

        // A freshly inflated layout has scroll 0, so these offsets add nothing unless the layout
        // has been scrolled.
        int OFFSET_X = layout.getScrollX();
        int OFFSET_Y = layout.getScrollY();

        //Clear the default translucent background
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);

    }
    /**
     * Runs on every focus change, gained or lost, re-reading the prescription image's screen
     * coordinates so the popup opens where the image currently sits.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView img = (ImageView) findViewById(R.id.Prescription);
        int[] location = new int[2];
        img.getLocationOnScreen(location);

        //Initialize the Point with x, and y positions
        p = new Point();
        p.x = location[0];
        p.y = location[1];
    }
    /**
     * Called on the UI thread 1500 ms after a successful createOrders; after another 1500 ms it
     * opens Order_placed_success and finishes, so about 3 s pass from order to success screen.
     */
    public void confirm_order(){
        Snackbar.make(linearLayout, "Your order has been placed" ,
                Snackbar.LENGTH_LONG).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent d_add = new Intent(Review_Send.this, Order_placed_success.class);
                startActivity(d_add);
                finish();
            }
        }, 1500);
    }
    /**
     * Returns true while the active network is connected or still connecting; with no active
     * network, getActiveNetworkInfo yields null and the result is false.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under KEY_IMAGE_STORAGE_PATH and read back in onRestoreInstanceState.
        outState.putString(KEY_IMAGE_STORAGE_PATH, selectedFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        selectedFilePath = savedInstanceState.getString(KEY_IMAGE_STORAGE_PATH);
    }
    /**
     * Reads "regId" from the "ah_firebase" preferences; the id is always logged, but txtRegId is
     * updated only when the id is non-empty and that view is bound.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.e(TAG, "Firebase reg id: " + regId);
        System.out.println("Firebase reg id"+regId);

        if (!TextUtils.isEmpty(regId) && txtRegId != null)
            txtRegId.setText("" + regId);
        System.out.println("Firebase"+regId);
    }
    /**
     * Called from the order worker thread; asks for the token up to four times, keeping the first
     * non-null value, and either reports push as unsupported on the UI thread or posts the token
     * through GetData.
     */
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken == null) {
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
        }
        if (refreshedToken == null) {
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
        }
        if (refreshedToken == null) {
            refreshedToken =  FirebaseInstanceId.getInstance().getToken();
        }
        if(refreshedToken==null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "" +
                            "Push notification not supported: ", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            System.out.println("token321=="+refreshedToken);
            Review_Send.this.GetData();
        }

    }
    /**
     * Pairs the token just fetched with the session buyer id and hands both to InsertData.
     */
    public void GetData() {
        String buyerid = SessionVariables.getInstance().getBuyerId();
        InsertData(refreshedToken, buyerid);
    }
    //INSERT DATA
    public void InsertData(final String token, final String buyerid) {

        // Local task whose doInBackground uses the captured token and buyerid rather than its
        // params; it posts them form-encoded to fbURL.
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("buyerid", buyerid));
                nameValuePairs.add(new BasicNameValuePair("token", token));

                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(fbURL);
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    String res = EntityUtils.toString(entity);
                    System.out.println("response"+res);
                    // Closes the "Placing order" dialog that the send flow opened.
                    Review_Send.this.progress.dismiss();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "failure";
                }
                return "Success";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                result.equalsIgnoreCase("Success");
            }
        }

        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        sendPostReqAsyncTask.execute(token, buyerid);

    }
    /**
     * Handles taps on the credit and debit card layouts registered in onCreate.
     */
    @Override
    public void onClick(View v) {
        Snackbar.make(linearLayout,"Only Cash on Delivery is available", Snackbar.LENGTH_SHORT).show();

    }

    /**
     * Field initializers capture the mail id, first name, order id and mobile number when the
     * object is built, which in the send flow happens after createOrders has returned.
     */
    public class MailNotification {

        String mail = mailidd;
        String name = SessionVariables.getInstance().getfirstname();
        String orderid = SessionVariables.getInstance().getOrderId();
        String mobile = mobilee;

        /**
         * The url argument is not used; the request URL is built from the captured fields plus the
         * session instruction and prescription path, and the call blocks, so it is invoked from
         * the worker thread.
         */
        public String GET(String url ){
            String result = "";
            // Each value is URL-encoded; a null value is first turned into the text "null" by
            // encode.
            String urll = Constants.SERVER_URL+"/enmeds/buyer/mail_notification/mail_notification.php?mail="+encode(mail)+"&username="+encode(name)+"&orderid="+encode(orderid)+"&mobileno="+encode(mobile)+"&instruction="+encode(SessionVariables.getInstance().getInstruction())+"&pres_url="+encode(SessionVariables.getInstance().getPrescriptionPath());
            System.out.println("uurrll" +urll);
            InputStream inputStream = null;
            try {


                DefaultHttpClient httpclient = new DefaultHttpClient();

                HttpResponse httpResponse = httpclient.execute(new HttpGet(urll));
                HttpEntity entity = httpResponse.getEntity();

                inputStream = entity.getContent();
                if(inputStream != null)
                    result = convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";


            } catch (Exception e) {
                // Any failure is logged and the empty initial result is returned; a null content
                // stream yields "Did not work!" instead.
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }

        // Query parameters are URL-encoded so spaces and '&' in values keep the URL valid
        private String encode(String value) {
            try {
                // For example "a & b" becomes "a+%26+b": spaces turn into '+' and '&' into "%26".
                return URLEncoder.encode(String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this fallback of returning the raw text is not
                // expected to run.
                return String.valueOf(value);
            }
        }

        private String convertInputStreamToString(InputStream inputStream) throws IOException{
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
            String line = "";
            String result = "";
            while((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();
            return result;

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        SessionVariables.getInstance().getBuyerId();

        // The same receiver is registered once per action; one unregisterReceiver call in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause stops toasts and topic subscription while another
        // screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionVariables.getInstance().getBuyerId();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True only during the three seconds after a first back press.
     */
    private Boolean exit = false;

    /**
     * A second back press within 3 s finishes the screen; the first press shows a hint, sets exit
     * and schedules its reset after 3000 ms.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT)
                    .show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }
    /**
     * Returns the text of the first child node of the first element named s, or "" when there is
     * no such element or it has no children; for example <area>Main</area> gives "Main" and
     * <area/> gives "".
     */
    private static String getNode(String s, Element element) {
        if (element.getElementsByTagName(s).item(0)==null){
            return "";
        }
        else {
            NodeList list = element.getElementsByTagName(s).item(0).getChildNodes();

            if (list == null)
                return "";

            Node node = list.item(0);

            if (node == null)
                return "";
            // If the first child is an element rather than text, DOM getNodeValue returns null
            // here instead of "".
            return node.getNodeValue();
        }
    }

    /**
     * Fetches the pharmacy details XML on a background thread and fills the pharmacy views in
     * onPostExecute, starting a new task for each retry.
     */
    private class PharmacydetailsXML extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Create URL
                URL url = new URL(params[0]);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                Document doc = parser.getDomElement(xml);
                // Normalizing merges adjacent text nodes so getNode reads each field as one text
                // child.
                doc.getDocumentElement().normalize();

                // Every "order" element is kept; onPostExecute then uses these elements to fill
                // the pharmacy views.
                nodelist = doc.getElementsByTagName("order");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // An element with an empty Pharmacyname triggers a retry; with retryCount at 0 the
            // counter goes 1, 2, 3 with a new request each time, and on the next failure it
            // reaches 4, resets to 0 and shows the failure text.
            if (nodelist!=null) {
                for (int i = 0; i < nodelist.getLength(); i++) {
                    Node n = nodelist.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) n;
                        if (getNode("Pharmacyname", e).equals("")) {

                            retryCount++;
                            System.out.println("count_pharmacy"+retryCount);
                            if (retryCount > 3) {
                                retryCount = 0;
                                pharmacy_name.setText("Sorry failed to load pharmacy details");
                                progress1.dismiss();
                                break;
                            } else {
                                String urll = Constants.SERVER_URL+"/enmeds/buyer/getpharmacydetails/getpharmacydetails.php?pharmacyid="+SessionVariables.getInstance().getPharmacyId();
                                new PharmacydetailsXML().execute(urll);
                            }
                            // Stops at the first element whose name is empty so only one retry
                            // request is started per response.
                            break;
                        } else {
                            // Appends to the label's existing text, so the layout's initial text
                            // acts as a prefix.
                            pharmacy_name.setText(pharmacy_name.getText() +  getNode("Pharmacyname", e));
                            pharmacy_address.setText("Door No." + getNode("DoorNo", e) + ", " + getNode("Street", e) + ", " + getNode("Area",e));
                            pharmacy_contact.setText("Phone : " + getNode("MobileNo", e));
                            // mailidd is read later by MailNotification when the order is placed.
                            mailidd= getNode("emailid", e);
                            System.out.println("fjsd"+mailidd);
                            profileImageUrl = getNode("profileimage", e);
                            // Loads the pharmacy profile image URL from the response into the
                            // rounded image view.
                            Glide.with(getApplication()).load(profileImageUrl).into(profile);

                        }
                    }
                }
            } else {
                // A null nodelist means the fetch or parse failed before any elements were stored;
                // the same limit of three retries applies.
                pharmacy_name.setText("Something went wrong !");
                if (nodelist==null){
                    retryCount++;
                    System.out.println("count_pharmacy"+retryCount);
                    if (retryCount > 3) {
                        retryCount = 0;
                        pharmacy_name.setText("Sorry failed to load buyer details");
                        return;
                    } else {
                        // Re-reads the pharmacy id from the session before retrying so the retry
                        // uses the latest stored value.
                        pharmacyId = SessionVariables.getInstance().getPharmacyId();
                        String urll = Constants.SERVER_URL+"/enmeds/buyer/getpharmacydetails/getpharmacydetails.php?pharmacyid="+SessionVariables.getInstance().getPharmacyId();
                        new PharmacydetailsXML().execute(urll);
                    }


                }


            }
        }
    }
    /**
     * Same fetch-and-retry pattern as PharmacydetailsXML, for the buyer's delivery details.
     */
    private class buyerXML extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Create URL
                URL url = new URL(params[0]);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                Document doc = parser.getDomElement(xml);
                doc.getDocumentElement().normalize();

                // Every "order" element is kept; onPostExecute then uses these elements to fill
                // the buyer views.
                buyerNodeList = doc.getElementsByTagName("order");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            if (buyerNodeList!=null){
                for (int i = 0; i < buyerNodeList.getLength(); i++) {

                    Node n = buyerNodeList.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {

                        Element e = (Element) n;
                        // An empty delivery name is retried up to three times; after that the user
                        // is asked to add an address, the link is relabelled "Add address", and
                        // buyerAddress stays null so sending is blocked.
                        if (getNode("deliveryname", e).equals("")) {
                            retryCount++;
                            System.out.println("count_buyer"+retryCount);
                            if (retryCount > 3) {
                                retryCount = 0;
                                buyer_name.setText("Enter your delivery address");
                                change_delivery_address.setText("Add address");
                                break;

                            } else {

                                // Retries use the buyer id from LoginPrefs, not the session value
                                // used for the first request.
                                String urll = Constants.SERVER_URL+"/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid="+buyerId;
                                new buyerXML().execute(urll);

                            }
                            break;
                        }else {
                            // Like the pharmacy fields, these labels are appended to their current
                            // text.
                            buyer_name.setText(buyer_name.getText() +  getNode("deliveryname", e));
                            SessionVariables.getInstance().setfirstname(getNode("deliveryname", e));
                            // buyerAddress receives the delivery name; its only role here is being
                            // non-null once details are loaded.
                            buyerAddress= getNode("deliveryname", e).toString();
                            System.out.println("buyerAddress_ghhschv"+buyerAddress);
                            buyer_address.setText(buyer_address.getText() + "Door no." +getNode("doorno", e)+", "+getNode("streetname", e)+", "+getNode("area", e)+"\nLandmark : " +getNode("land_mark", e));
                            buyer_contact.setText(buyer_contact.getText() + "Phone : "+getNode("deliverymobileno", e));
                            // mobilee feeds both call_action and MailNotification.
                            mobilee = getNode("deliverymobileno", e);
                        }

                    }
                }
            }else {
                // Null means the fetch or parse failed; it retries through the shared counter and
                // gives up with a failure message after the limit.
                if (buyerNodeList==null){
                    retryCount++;
                    System.out.println("count_buyer_null"+retryCount);
                    if (retryCount > 3) {
                        retryCount = 0;
                        buyer_name.setText("Sorry failed to load buyer details");
                        return;
                    } else {
                        String urll = Constants.SERVER_URL+"/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid="+buyerId;
                        new buyerXML().execute(urll);

                    }

                }

            }
        }
    }


}
