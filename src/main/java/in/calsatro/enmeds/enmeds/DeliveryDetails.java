/*
 * Shows one order's details to the buyer and offers the actions that fit its status. onCreate
 * reads the order id, status and pharmacy id from the launching intent, then starts background
 * tasks that fetch XML replies from the server, parse them into element lists and, back on the UI
 * thread, fill the order, delivery and pharmacy views; an empty or unparsed reply starts a fresh
 * task, limited by one failure counter shared by the loaders. The parsed phone numbers and image
 * addresses feed the call buttons, the reorder screen and the full-screen image popups. Cancelling
 * and hiding the order send a blocking GET on a worker thread and report back through
 * statusUpdated, while Back and Up return to the order list.
 */
package in.calsatro.enmeds.enmeds;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Keeps views, parsed reply values and loading state in fields because the background tasks, click
 * listeners and popups all read them after onCreate has returned; most string fields stay null
 * until their reply has been parsed.
 */
public class DeliveryDetails extends AppCompatActivity {

    /**
     * Status as passed by the launching screen; onCreate compares it, ignoring case, to decide
     * which of the cancel and delete actions apply, and the status parsed later from the reply is
     * held in a local that does not change it.
     */
    String status, pharmacyid;
    /**
     * Order key from the intent extras, appended to the order request and to both status updates.
     */
    String orderid;
    /**
     * Pharmacy phone number from the pharmacy reply; call_action dials it with a +91 prefix, so it
     * is null until that reply has been parsed.
     */
    String mobile, profileImageUrl;
    TextView cancel_reason, delivery_type;
    ImageView thumbnail, billpath;
    Button cancel;
    Button delete;
    private String selectedFilePath;
    RoundedImageView pharmacy_image;
    TextView pharmacy_name;
    TextView pharmacy_address;
    TextView pharmacy_contact;
    TextView buyer_name;
    TextView buyer_address;
    TextView buyer_contact;
    /**
     * Image addresses and cancel text from the order reply; the image strings go to Glide and the
     * popups, and the prescription also goes to the reorder screen.
     */
    String prescription, cancelreason, billingimage;
    /**
     * Element lists written by a task's background step and read in its onPostExecute; a list
     * still null there means the fetch or parse threw before the assignment.
     */
    NodeList pharmacyNodeList, buyerNodeList;
    String buyerId;

    /**
     * Screen position of the bill image, refreshed on every window focus change; both popups are
     * placed from it, and taps on either image are ignored while it is still null.
     */
    Point anchorPoint;
    Point anchorPoint1;
    TextView textview;
    String instruction;
    TextView textViewInstruction;

    TextView order_date, text_status;
    TextView order_time;
    TextView re_order;
    LinearLayout linearLayout, bill_layout;
    /**
     * Loading dialog created afresh by each DownloadXML run; the other loaders dismiss whichever
     * instance is current, so DownloadXML has to be started before them.
     */
    ProgressDialog pDialog;
    TextView amount;
    LinearLayout help_layout;
    TextView delivery_date, delivery_time, delivery_person, deliveryPersonContact;
    String deliveryPersonContact_string;
    private static final String TAG = "Error";
    NodeList nodelist;
    /**
     * Created while the activity is built on the main thread, so it is bound to the main looper
     * and its posted runnables may change views.
     */
    final Handler handler = new Handler();
    /**
     * One failure counter for all the XML loaders: each empty or unparsed reply adds one, and the
     * loader that first sees it pass three resets it to zero and shows a failure text. A success
     * does not reset it, so failures of one loader reduce the retries left to another.
     */
    int retryCount = 0;

    LinearLayout instruction_layout, deliveryBoyLayout;


    RoundedImageView deliveryPersonImage;
    /**
     * Photo address from the order reply; a non-empty value also makes the delivery person's
     * section visible.
     */
    String deliveryPersonImageUrl;

    /**
     * Binds the views, starts the loaders and wires the click handlers; the extras orderid, status
     * and pharmacyid are required, since the bundle and status are used without null checks and a
     * missing one stops onCreate with an exception.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliverydetails);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pharmacy_image = (RoundedImageView) findViewById(R.id.pharmacy_image);
        pharmacy_name = (TextView) findViewById(R.id.pharmacy_name);
        pharmacy_address = (TextView) findViewById(R.id.pharmacy_address);
        pharmacy_contact = (TextView) findViewById(R.id.pharmacy_contact);
        buyer_name = (TextView) findViewById(R.id.buyer_name);
        buyer_address = (TextView) findViewById(R.id.buyer_address);
        buyer_contact = (TextView) findViewById(R.id.buyer_contact);
        textview = (TextView) findViewById(R.id.textview1);
        textViewInstruction = (TextView) findViewById(R.id.instruction);
        re_order = (TextView) findViewById(R.id.re_order);
        linearLayout = (LinearLayout) findViewById(R.id.delivery_details_layout);
        order_date = (TextView) findViewById(R.id.order_date);
        text_status = (TextView) findViewById(R.id.status);
        order_time = (TextView) findViewById(R.id.order_time);
        amount = (TextView) findViewById(R.id.amount);
        help_layout = (LinearLayout) findViewById(R.id.help_layout);
        cancel_reason = (TextView) findViewById(R.id.cancel_reason);
        delivery_date = (TextView) findViewById(R.id.delivery_date);
        delivery_time = (TextView) findViewById(R.id.delivery_time);
        delivery_person = (TextView) findViewById(R.id.delivery_person);
        delivery_type = (TextView) findViewById(R.id.delivery_type);
        bill_layout = (LinearLayout) findViewById(R.id.billing_layout);
        billpath = (ImageView) findViewById(R.id.path);
        thumbnail = (ImageView) findViewById(R.id.prespath);
        cancel = (Button) findViewById(R.id.cancel);
        delete = (Button) findViewById(R.id.delete);
        buyerId = SessionVariables.getInstance().getBuyerId();
        instruction_layout = (LinearLayout) findViewById(R.id.instruction_layout);
        deliveryPersonImage = (RoundedImageView) findViewById(R.id.delivery_person_image);
        deliveryPersonContact = (TextView) findViewById(R.id.delivery_boy_contact);
        deliveryBoyLayout = (LinearLayout) findViewById(R.id.delivery_boy_layout);

        Bundle b = getIntent().getExtras();
        orderid = b.getString("orderid");
        System.out.println("stat123=" + orderid);
        status = b.getString("status");
        pharmacyid = b.getString("pharmacyid");

        String url = Constants.SERVER_URL + "/enmeds/buyer/getstatus/deliverydetails.php?orderid=" + orderid;
        // execute runs onPreExecute at once on this thread, so the loading dialog exists before
        // the pharmacy task is started; under the default serial executor the pharmacy fetch then
        // waits for this task's background work to finish.
        new DownloadXML().execute(url);
        System.out.println("orderidproblemmm" + url);

        // The pharmacy reply fills the header views and supplies the number that call_action
        // dials.
        String url1 = Constants.SERVER_URL + "/enmeds/buyer/getpharmacydetails/getpharmacydetails.php?pharmacyid=" + pharmacyid;
        new PharmacyXML().execute(url1);

        String url3 = Constants.SERVER_URL + "/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid=" + buyerId;

        // Only an order still at the sent-to-pharmacy stage offers cancelling; for every other
        // status the cancel button is removed and the delete button takes a different background.
        if (status.equalsIgnoreCase("Sent To Pharmacy")) {
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
            delete.setBackgroundResource(R.drawable.delivery_details_button1);
        }

        // Asks for confirmation before dialling the pharmacy. The permission check runs when Call
        // is pressed; if it has to prompt for the permission, that press places no call and the
        // user has to tap the number again.
        pharmacy_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    AlertDialog.Builder dialogCall = new AlertDialog.Builder(DeliveryDetails.this);
                    dialogCall.setTitle("Make a call");
                    dialogCall.setMessage("Are you sure want to place a call?");
                    dialogCall.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (isPermissionGranted()) {
                                call_action();

                            }

                        }
                    });
                    dialogCall.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = dialogCall.create();
                    dialog.show();
                } else {
                    Toast.makeText(DeliveryDetails.this, "No internet connectivity...!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Opens the review screen with the prescription and instruction parsed from the order
        // reply, which are null if that reply has not arrived, and the session's pharmacy id, then
        // finishes this screen so it is not left on the back stack.
        re_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(DeliveryDetails.this, Review_Send.class);
                    intent.putExtra("prescription", prescription);
                    intent.putExtra("instruction", instruction);
                    intent.putExtra("pharmacyid", SessionVariables.getInstance().getPharmacyId());
                    startActivity(intent);
                    DeliveryDetails.this.finish();
                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }

            }
        });
        // After confirmation the update runs on a plain thread because CancelOrder.GET blocks on
        // the network; statusUpdated carries its answer back to the UI thread.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    AlertDialog.Builder cancelAlert = new AlertDialog.Builder(DeliveryDetails.this);
                    cancelAlert.setTitle("Canceling the order");
                    cancelAlert.setMessage("Are you sure want to cancel this order?");
                    cancelAlert.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    cancelAlert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Thread thread1 = new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    CancelOrder request = new CancelOrder();
                                    statusUpdated(request.GET(""), "Order not canceled, try again", "Order canceled!");

                                }

                            });
                            thread1.start();
                        }
                    });
                    cancelAlert.show();
                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }
            }
        });


        // Hiding the order, which sends the Hidden status, is only offered once the order has
        // ended: canceled by either side or delivered. Other statuses get a listener that only
        // explains this rule.
        if (status.equalsIgnoreCase("Canceled") || status.equalsIgnoreCase("Delivered") || status.equalsIgnoreCase("Canceled by pharmacy")) {
            delete.setEnabled(true);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        AlertDialog.Builder cancelAlert = new AlertDialog.Builder(DeliveryDetails.this);
                        cancelAlert.setTitle("Deleting the order");
                        cancelAlert.setMessage("Are you sure want to delete this order?");
                        cancelAlert.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        cancelAlert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same worker-thread pattern as cancelling, with DeleteOrder
                                // sending the Hidden status and its own pair of messages.
                                Thread thread1 = new Thread(new Runnable() {
                                    @Override
                                    public void run() {


                                        DeleteOrder request = new DeleteOrder();
                                        statusUpdated(request.GET(""), "Order not deleted, try again", "Order deleted!");

                                    }

                                });
                                thread1.start();
                            }
                        });
                        cancelAlert.show();
                    } else {
                        Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                    }

                }
            });
        } else {

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        Snackbar.make(linearLayout, "Only canceled or delivered order can be deleted", Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                    }

                }
            });
        }
        // Opens the prescription full screen. Nothing happens until onWindowFocusChanged has set
        // the anchor, which is the bill image's position, not the thumbnail's.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnline()) {
                    if (anchorPoint != null)
                        showPopup(DeliveryDetails.this, anchorPoint);
                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }

            }
        });

        // Opens the bill image full screen from the same anchor, so both popups appear at one
        // place.
        billpath.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnline()) {
                    if (anchorPoint != null)
                        showBillPopup(DeliveryDetails.this, anchorPoint);

                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }

            }
        });
        // Dials the delivery person directly with the +91 prefix and the number from the order
        // reply; unlike the pharmacy number there is no confirmation dialog, and a tap that brings
        // up the permission prompt places no call.
        deliveryPersonContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {

                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "+91" + deliveryPersonContact_string));
                    if (!isPermissionGranted()) {
                        return;
                    }
                    startActivity(callIntent);
                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }

            }
        });


    }

    /**
     * Reports whether CALL_PHONE is held. From Android 6.0 the permission is granted at run time,
     * so when it is missing the user is asked with request code 1 and false is returned at once,
     * before the user answers; callers treat false as a reason not to call now.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    // On the UI thread, after a cancel or delete request: an empty answer is a failed request and
    // keeps the screen; otherwise the order list opens.
    private void statusUpdated(final String result, final String failed, final String done) {
        // Posted to the UI thread because the caller is a worker thread, while Snackbar, Toast and
        // startActivity work with views and must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result.equals("")) {
                    Snackbar.make(linearLayout, failed, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // On success the order list is started and this screen finished, so the details of
                // the canceled or hidden order are not left on the back stack.
                Toast.makeText(DeliveryDetails.this, done, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(DeliveryDetails.this, Orderlist.class);
                startActivity(intent);
                DeliveryDetails.this.finish();
            }
        });
    }

    /**
     * Dials the pharmacy number from the pharmacy reply with a +91 prefix; the permission test is
     * repeated here so ACTION_CALL is never started without CALL_PHONE, and without it the method
     * returns quietly.
     */
    public void call_action() {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "+91" + mobile));
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }


    /**
     * Shows the prescription in a full-screen popup with zoom. popup_layout is inflated under the
     * activity's popup container, Glide loads the prescription address into its image view
     * asynchronously, and PhotoViewAttacher wraps that view to handle pinch and pan gestures;
     * update makes it re-read the view's current drawable.
     */
    private void showPopup(final Activity context, Point p) {
        int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout =
                layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        final ImageView imageView = (ImageView) layout.findViewById(R.id.presacrtionpath1);
        Glide.with(getApplication()).load(prescription).into(imageView);
        PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.update();

        // Focusable lets the popup take key events, so Back closes the popup rather than the
        // activity.
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        popup.setFocusable(true);

        // The offsets are the inflated view's scroll position, zero for a view that has not been
        // scrolled, so the popup is placed at the anchor itself.
        int OFFSET_X = layout.getScrollX();
        int OFFSET_Y = layout.getScrollY();
        //Clear the default translucent background
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.

        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);


    }

    /**
     * Runs whenever the window gains or loses focus, the earliest point here at which views have a
     * screen position, and stores the bill image's top-left corner. Example: an image drawn 40 px
     * from the left and 600 px down gives an anchor of (40, 600).
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        final int[] location = new int[2];
        ImageView button = (ImageView) this.findViewById(R.id.path);

        button.getLocationOnScreen(location);
        //Initialize the Point with x, and y positions
        anchorPoint = new Point();
        anchorPoint.x = location[0];
        anchorPoint.y = location[1];
    }

    /**
     * Same popup as showPopup; only the address handed to Glide differs, here the billing image.
     */
    private void showBillPopup(final Activity context, Point p) {
        int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout =
                layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        final ImageView imageView = (ImageView) layout.findViewById(R.id.presacrtionpath1);
        Glide.with(getApplication()).load(billingimage).into(imageView);
        PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.update();
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        popup.setFocusable(true);

        int OFFSET_X = layout.getScrollX();
        int OFFSET_Y = layout.getScrollY();
        //Clear the default translucent background
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.

        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);


    }


    /**
     * True when there is an active network that is connected or still connecting, so a link being
     * set up counts as online; with no active network getActiveNetworkInfo gives null and the
     * answer is false. Reading it needs the ACCESS_NETWORK_STATE permission.
     */
    protected boolean isOnline() {

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Routes the Up arrow through onBackPressed, so Up and Back both leave for the order list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns the text of the first sTag element under eElement, or an empty string when the tag
     * is absent or has no child. Example: for an amountt element holding 250, its first child is
     * the text node and 250 is returned; for an empty amountt element the child list is empty,
     * item(0) is null and the result is empty. Callers test for missing fields by comparing with
     * the empty string.
     */
    private static String getNode(String sTag, Element eElement) {

        if (eElement.getElementsByTagName(sTag).item(0) == null)
            return "";

        NodeList nlList = eElement.getElementsByTagName(sTag)
                .item(0).getChildNodes();
        if (nlList == null)
            return "";

        Node nValue = nlList.item(0);
        if (nValue == null)
            return "";
        return nValue.getNodeValue();
    }


    /**
     * Loads the order reply for orderid and fills the order, delivery and buyer views. The
     * background step only fetches and parses into nodelist; every view change happens in
     * onPostExecute on the UI thread. An empty order_id or a failed parse starts a fresh task for
     * the same order, up to the shared retry limit.
     */
    private class DownloadXML extends AsyncTask<String, Void, Void> {

        /**
         * Shows a non-cancelable loading dialog so the user cannot dismiss it by tapping; each
         * retry creates a new one after the previous is dismissed, and pDialog refers to the
         * latest.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(DeliveryDetails.this);
            pDialog.setMessage("Loading");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }


        /**
         * Fetches the XML through XMLParser, parses it and keeps every orders element. Any
         * exception is logged and swallowed, leaving nodelist as it was, and onPostExecute treats
         * a null list as a failed attempt.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                System.out.println("Ddelivery_detals__order_detail_url" + url);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                System.out.println("Ddelivery_detals__order_detail_xml" + xml);
                Document doc = parser.getDomElement(xml);

                // Normalizing merges adjacent text nodes, so the first child that getNode reads
                // holds the whole value.
                doc.getDocumentElement().normalize();
                nodelist = doc.getElementsByTagName("orders");
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Each orders element is checked in turn, and an empty order_id on any of them
            // abandons the reply. A list with no orders element skips the loop, so only the dialog
            // is closed and no retry starts.
            if (nodelist != null) {
                System.out.println("Ddelivery detals__order_detail_if!null");
                for (int i = 0; i < nodelist.getLength(); i++) {
                    Node node = nodelist.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) node;
                        String orderId = getNode("order_id", eElement);
                        if (orderId.equals("")) {
                            // empty response: retry the request a few times before giving up
                            retryCount++;
                            System.out.println("count" + retryCount);
                            // Trace with no other loader failing: the first failed reply makes the
                            // count 1, the next two retries make it 2 and 3, and the fourth
                            // failure makes it 4, which is above 3, so loading stops after four
                            // requests in all and the count returns to zero.
                            if (retryCount > 3) {
                                retryCount = 0;
                                textview.setText("Sorry failed to load order details");
                                pDialog.dismiss();
                                return;
                            }

                            System.out.println("Alex______Postexecute__orderid" + orderid);
                            String url = Constants.SERVER_URL + "/enmeds/buyer/getstatus/deliverydetails.php?orderid=" + orderid;
                            // The current dialog is dismissed before the new task's onPreExecute
                            // replaces pDialog; otherwise the old one would stay on screen with no
                            // reference left to close it.
                            pDialog.dismiss();
                            new DownloadXML().execute(url);
                            return;
                        } else {
                            textview.setText(getNode("order_id", eElement));
                            instruction = getNode("instruction", eElement);
                            textViewInstruction.setText(instruction);
                            if (!instruction.equals("")) {
                                instruction_layout.setVisibility(View.VISIBLE);
                            }
                            // Labels are appended to whatever text the layout gave each view, so
                            // the reply values follow that text.
                            order_date.setText(order_date.getText() + "Order date : " + getNode("Date", eElement));
                            order_time.setText(order_time.getText() + "Order time : " + getNode("time", eElement));
                            String status = getNode("status", eElement);
                            // The raw status from the server is mapped through SessionVariables to
                            // its display text before being shown.
                            String UIStatus = SessionVariables.getInstance().getUIString(status);
                            text_status.setText(text_status.getText() + UIStatus);
                            // Example: with an empty layout text and an amountt of 250 the view
                            // reads Bill amount : ₹ 250.
                            amount.setText(amount.getText() + "Bill amount : \u20B9 " + getNode("amountt", eElement));
                            delivery_date.setText(delivery_date.getText() + "Delivery Date : " + getNode("deliverydate", eElement));
                            delivery_person.setText("Mr. " + getNode("deliveryperson", eElement));
                            System.out.println("deliveryAssociate" + getNode("deliveryperson", eElement));
                            deliveryPersonContact.setText("Phone: " + getNode("contactnumber", eElement));
                            // The bare number is kept apart from the view text, which carries the
                            // Phone: prefix, because the delivery contact click dials this string.
                            deliveryPersonContact_string = getNode("contactnumber", eElement);
                            billingimage = getNode("billingimage", eElement);
                            prescription = getNode("prescriptionpath", eElement);
                            deliveryPersonImageUrl = getNode("photo", eElement);
                            System.out.println("deliveryAssociate_new+" + prescription);
                            cancelreason = getNode("cancelreason", eElement);
                            buyer_name.setText(getNode("customername", eElement));
                            buyer_address.setText("Door No." + getNode("customerdoorno", eElement) + ", " + getNode("customerstreet", eElement) + ", " + getNode("customerarea", eElement) + "\nPincode : " + getNode("customerpincode", eElement) + "\nLandmark : " + getNode("customerlandmark", eElement));
                            buyer_contact.setText("Phone : " + getNode("customermobileno", eElement));

                            // A cancel reason shows its row and hides reorder, so an order with a
                            // reason cannot be reordered from this screen.
                            if (!cancelreason.equals("")) {
                                cancel_reason.setVisibility(View.VISIBLE);
                                cancel_reason.setText(cancel_reason.getText() + cancelreason);
                                re_order.setVisibility(View.GONE);
                            }
                            System.out.println("htuyftyuftgydrtydrt" + deliveryPersonImageUrl);
                            // Each optional section is made visible only when its field is
                            // non-empty; nothing here hides a section again.
                            if (!deliveryPersonImageUrl.equals("")) {
                                deliveryBoyLayout.setVisibility(View.VISIBLE);
                            }

                            if (!billingimage.equals("")) {
                                bill_layout.setVisibility(View.VISIBLE);
                            }
                            if (!getNode("amountt", eElement).equals("")) {
                                amount.setVisibility(View.VISIBLE);
                                delivery_type.setVisibility(View.VISIBLE);
                            }
                            if (!getNode("deliverydate", eElement).equals("")) {
                                delivery_date.setVisibility(View.VISIBLE);
                            }
                            if (!getNode("deliveryperson", eElement).equals("")) {
                                delivery_person.setVisibility(View.VISIBLE);
                            }
                            // Glide loads the three images into their views asynchronously, after
                            // this method has returned.
                            Glide.with(getApplication()).load(billingimage).into(billpath);
                            Glide.with(getApplication()).load(prescription).into(thumbnail);
                            Glide.with(getApplication()).load(deliveryPersonImageUrl).into(deliveryPersonImage);
                            pDialog.dismiss();

                        }


                    }
                }
                // Reached when the loop ends without starting a retry; dismissing a dialog that is
                // already closed has no effect.
                pDialog.dismiss();
            } else {
                System.out.println("Ddelivery detals__order_detail_ifnull");
                // Null here means the background step threw before assigning the list: a bad
                // address, no reply or XML that would not parse. The same retry limit applies,
                // with its own failure text.
                if (nodelist == null) {

                    retryCount++;
                    System.out.println("count" + retryCount);
                    if (retryCount > 3) {
                        retryCount = 0;
                        textview.setText("Sorry failed to load message");
                        pDialog.dismiss();
                        return;
                    }
                    String url = Constants.SERVER_URL + "/enmeds/buyer/getstatus/deliverydetails.php?orderid=" + orderid;
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    new DownloadXML().execute(url);
                    return;
                }
            }

        }
    }

    /**
     * Loads the buyer's delivery details for the session's buyer id and fills the buyer views from
     * the order elements of the reply. It follows the same retry scheme as DownloadXML on the
     * shared counter and shows no dialog of its own.
     */
    private class buyerXML extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                System.out.println("Delivery-details_buyerdetail_url" + url);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                System.out.println("Delivery-details_buyerdetail_xml" + xml);
                Document doc = parser.getDomElement(xml);

                doc.getDocumentElement().normalize();
                // Takes order elements, not orders; the buyer and pharmacy replies both use this
                // tag.
                buyerNodeList = doc.getElementsByTagName("order");
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (buyerNodeList != null) {
                System.out.println("Delivery-details_buyerdetail_if!null");
                for (int i = 0; i < buyerNodeList.getLength(); i++) {


                    Node node = buyerNodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) node;
                        String buyername = getNode("deliveryname", eElement);
                        // An empty delivery name counts as a failed reply; the retry reads the
                        // buyer id afresh from the session.
                        if (buyername.equals("")) {
                            retryCount++;
                            if (retryCount > 3) {
                                retryCount = 0;
                                buyer_name.setText("Sorry failed to load buyer details");
                                return;
                            }
                            buyerId = SessionVariables.getInstance().getBuyerId();
                            String url3 = Constants.SERVER_URL + "/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid=" + buyerId;
                            new buyerXML().execute(url3);
                            return;
                        }
                        buyer_name.setText(getNode("deliveryname", eElement));
                        // Door number, street and area are joined by commas, with the landmark on
                        // a second line.
                        buyer_address.setText("Door No." + getNode("doorno", eElement) + ", " + getNode("streetname", eElement) + ", " + getNode("area", eElement) + "\nLandmark : " + getNode("land_mark", eElement));
                        buyer_contact.setText("Phone : " + getNode("deliverymobileno", eElement));
                    }
                    pDialog.dismiss();
                }
            } else {
                System.out.println("Delivery-details_buyerdetail_ifnull");
                if (buyerNodeList == null) {

                    retryCount++;
                    System.out.println("count" + retryCount);
                    if (retryCount > 3) {
                        retryCount = 0;
                        buyer_name.setText("Sorry failed to load message");
                        return;
                    }
                    buyerId = SessionVariables.getInstance().getBuyerId();
                    String url = Constants.SERVER_URL + "/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid=" + buyerId;
                    new buyerXML().execute(url);
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                }
            }

        }
    }


    /**
     * Loads the pharmacy reply for pharmacyid and fills the header with name, address, phone and
     * profile image. It keeps the bare phone number in mobile for call_action and retries through
     * the shared counter like the other loaders. It shows no dialog but dismisses the order
     * loader's dialog when it gives up or retries after a parse failure.
     */
    private class PharmacyXML extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                System.out.println("Delivery-details_pharmacydetail_url" + url);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url.toString());
                System.out.println("Delivery-details_pharmacydetail_xml" + xml);
                Document doc = parser.getDomElement(xml);
                doc.getDocumentElement().normalize();
                pharmacyNodeList = doc.getElementsByTagName("order");
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {


            if (pharmacyNodeList != null) {

                for (int i = 0; i < pharmacyNodeList.getLength(); i++) {


                    Node node = pharmacyNodeList.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) node;
                        // An empty Pharmacyname marks the reply as failed; retries reuse the
                        // pharmacyid from the intent.
                        String pharmacyname = getNode("Pharmacyname", eElement);
                        if (pharmacyname.equals("")) {
                            retryCount++;
                            System.out.println("count" + retryCount);
                            if (retryCount > 3) {
                                retryCount = 0;
                                pharmacy_name.setText("Sorry failed to load buyer details");
                                pDialog.dismiss();
                                return;
                            }

                            String url = Constants.SERVER_URL + "/enmeds/buyer/getpharmacydetails/getpharmacydetails.php?pharmacyid=" + pharmacyid;
                            new PharmacyXML().execute(url);
                            return;
                        } else {
                            pharmacy_name.setText(getNode("Pharmacyname", eElement));
                            // Door number, street and area are joined by commas on one line.
                            pharmacy_address.setText("Door No." + getNode("DoorNo", eElement) + ", " + getNode("Street", eElement) + ", " + getNode("Area", eElement));
                            pharmacy_contact.setText("Phone : " + String.valueOf(getNode("MobileNo", eElement)));
                            // Kept without the Phone prefix so call_action can build the tel
                            // address from it.
                            mobile = getNode("MobileNo", eElement);
                            profileImageUrl = getNode("profileimage", eElement);

                            Glide.with(getApplication()).load(profileImageUrl).into(pharmacy_image);
                        }
                    }
                }

            } else {

                if (pharmacyNodeList == null) {

                    retryCount++;
                    System.out.println("count" + retryCount);
                    if (retryCount > 3) {
                        retryCount = 0;
                        pharmacy_name.setText("Sorry failed to load message");
                        pDialog.dismiss();
                        return;
                    }
                    // The new task is started before the dialog check, so the dismiss acts on the
                    // order loader's dialog, which this task never opened.
                    String url = Constants.SERVER_URL + "/enmeds/buyer/getpharmacydetails/getpharmacydetails.php?pharmacyid=" + pharmacyid;
                    new PharmacyXML().execute(url);
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                }
            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        SessionVariables.getInstance().toString();
    }

    @Override
    public void onBackPressed() {

        // Back does not just pop this screen: it opens the order list and finishes, so Back and Up
        // land on the same list whichever screen started this one.
        Intent intent = new Intent(this, Orderlist.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Sends the status update that hides the order; GET blocks on the network, so it has to be
     * called off the main thread, as the delete handler does.
     */
    public class DeleteOrder {

        /**
         * Status value written for this order by the update; inside this class it shadows the
         * activity's status field.
         */
        String status = "Hidden";


        /**
         * Builds the update address from the activity's orderid and this class's status, sends one
         * GET with DefaultHttpClient and returns the body as text. Any exception while connecting
         * or reading is logged and leaves the result empty, which statusUpdated treats as failure.
         * Example: for orderid 17 the query ends orderid=17&status=Hidden.
         */
        public String GET(String url) {
            InputStream inputStream = null;
            String result = "";
            try {
                String urll = Constants.SERVER_URL + "/enmeds/pharmacy/update_status/updatestatus.php?orderid=" + orderid + "&status=" + status;
                System.out.println("url=" + urll);
                // create HttpClient
                HttpClient httpclient = new DefaultHttpClient();

                // make GET request to the given URL
                HttpResponse httpResponse = httpclient.execute(new HttpGet(urll));

                // receive response as inputStream
                inputStream = httpResponse.getEntity().getContent();

                // convert inputstream to string
                if (inputStream != null) {
                    result = convertInputStreamToString(inputStream);

                } else
                    result = "Did not work!";

            } catch (Exception e) {
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        // convert inputstream to String
        private String convertInputStreamToString(InputStream inputStream) throws IOException {
            // Lines are joined with their line breaks dropped, so a body of OK and Done on two
            // lines comes back as OKDone; the stream is closed once its end is reached.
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
     * Same request as DeleteOrder but with the Canceled status; used by the cancel button, which
     * is only visible while the order is at the sent-to-pharmacy stage.
     */
    public class CancelOrder {

        String status = "Canceled";


        public String GET(String url) {
            InputStream inputStream = null;
            String result = "";
            try {
                // Example: for orderid 17 the address ends orderid=17&status=Canceled.
                String urll = Constants.SERVER_URL + "/enmeds/pharmacy/update_status/updatestatus.php?orderid=" + orderid + "&status=" + status;
                System.out.println("url=" + urll);
                // create HttpClient
                HttpClient httpclient = new DefaultHttpClient();

                // make GET request to the given URL
                HttpResponse httpResponse = httpclient.execute(new HttpGet(urll));

                // receive response as inputStream
                inputStream = httpResponse.getEntity().getContent();

                // convert inputstream to string
                if (inputStream != null) {
                    result = convertInputStreamToString(inputStream);

                } else
                    result = "Did not work!";

            } catch (Exception e) {
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        // convert inputstream to String
        private String convertInputStreamToString(InputStream inputStream) throws IOException {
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
     * Shows the help row for two seconds: the handler runs the hide step 2000 ms later on the main
     * thread. A second call within that time posts another hide without removing the first.
     */
    public void displayHelpline() {

        help_layout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                help_layout.setVisibility(View.GONE);
            }
        }, 2000);
    }


    /**
     * Takes a View so it can be bound through a layout's onClick attribute. ACTION_DIAL only opens
     * the dialer with the number filled in, so it needs no CALL_PHONE permission, and this screen
     * finishes right after.
     */
    public void callHelpline(View v) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:+91 5550100000"));
        startActivity(callIntent);

        DeliveryDetails.this.finish();
    }

}
