/*
 * Shows the buyer's orders in a ListView, loaded as XML from the server for the current buyer id.
 * onCreate shows a spinner that can't be cancelled, builds the request URL and starts a worker
 * thread that runs Listviewcontent. That method parses each order element into a map and posts it
 * to the UI thread, where the map is added to menuItems and the adapter is rebuilt. A tapped row
 * passes its order id, shown status and pharmacy id to DeliveryDetails, while the floating button
 * and back both lead to New_Order. When loading fails, the something_wrong layout appears, and its
 * retry button restarts this screen.
 */
package in.calsatro.enmeds.enmeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Orderlist extends AppCompatActivity {

    FloatingActionButton fab;
    ListView listView;
    LinearLayout linearLayout, something_wrong,help_layout;
    TextView help_text,amount;
    Button retry_button;
    LayoutInflater rootView;
    String ServerURL;
    SwipeRefreshLayout swipeLayout;


    String KEY_Status1,KEY_Status2;
    /**
     * Each KEY_ constant is both a child tag read from an order element and the map key the row
     * adapter binds; KEY_Time is stored but is not in the adapter's from-array, so it is never
     * shown.
     */
    static final String KEY_Status = "status";
    static final String KEY_Orderid = "order_id";
    static final String KEY_Amount = "amountt";
    static final String KEY_Time = "time";
    static final String KEY_Date = "Date";
    static final String KEY_ID ="pharmacyid";
    /**
     * Counts fetches whose node list came back null. It is never reset, so it spans the recursive
     * retries inside Listviewcontent.
     */
    int retryCount = 0;
    /**
     * Created on the main thread, so the delayed hide in displayHelpline runs there.
     */
    final Handler handler = new Handler();

    /**
     * Tag name of each order element in the server's XML.
     */
    static final String KEY_ITEM = "order";

    /**
     * Rows behind the list adapter. Each Listviewcontent call starts a new list, and rows are
     * added to it only on the UI thread.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
    ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderlist);

        // Dismissed when the first row is bound, and also whenever onResume runs.
        progress = new ProgressDialog(this);
        progress.setMessage("Loading......");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.show();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        help_layout = (LinearLayout) findViewById(R.id.help_layout);
        help_text = (TextView) findViewById(R.id.helpline_text);

        listView = (ListView) findViewById(R.id.list);
        amount=(TextView)listView.findViewById(R.id.amount);


        linearLayout = (LinearLayout) findViewById(R.id.orderlist_layout);
        something_wrong = (LinearLayout) findViewById(R.id.something_wrong);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        retry_button = (Button) findViewById(R.id.retry_button);

        String buyerId = SessionVariables.getInstance().getBuyerId();
        SessionVariables.getInstance().getOrderId();
        // buyerId is appended as is, without URL encoding.
        ServerURL = Constants.SERVER_URL+"/enmeds/buyer/getstatus/getorderlist.php?buyerid="+buyerId ;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(Orderlist.this, New_Order.class);
                    startActivity(intent);
                    finish();
                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a new instance and finishing this one reloads from scratch, with
                // retryCount back at 0 and an empty list.
                Intent intent = new Intent(Orderlist.this,Orderlist.class);
                startActivity(intent);
                finish();
            }
        });

        // The network fetch runs off the main thread; Listviewcontent hands every view change back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Listviewcontent();
            }
        }).start();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isOnline()) {
                    // The values are read back from the row's bound TextViews, so status is the
                    // display text produced by getUIString, not the raw server value.
                    TextView stat = (TextView) view.findViewById(R.id.orderid);
                    String stat_value = stat.getText().toString();
                    TextView status = (TextView) view.findViewById(R.id.status);
                    String status_value = status.getText().toString();
                    System.out.println("stat="+stat_value);
                    TextView idView = (TextView) view.findViewById(R.id.id);
                    String id_value=idView.getText().toString();
                    Intent intent = new Intent(Orderlist.this, DeliveryDetails.class);
                    intent.putExtra("orderid", stat_value);
                    intent.putExtra("status", status_value);
                    intent.putExtra("pharmacyid",id_value);
                    startActivity(intent);
                    finish();
                } else {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.welcome, menu);
        return true;
    }


    /**
     * Runs on a worker thread. A null node list is retried by calling itself: with retryCount
     * starting at 0, calls one to three recurse and the fourth null result (4 > 3) shows
     * something_wrong instead, giving at most four fetches. A NullPointerException during fetch,
     * parse or the loop also shows something_wrong. With zero order elements nothing is posted and
     * the list stays empty.
     */
    public void Listviewcontent() {

        try {

            // A new list here means rows from an earlier call are not kept.
            menuItems = new ArrayList<HashMap<String, String>>();
            XMLParser parser = new XMLParser();
            String xml = parser.getXmlFromUrl(ServerURL); // getting XML from URL
            Document doc = parser.getDomElement(xml); // getting DOM element
            NodeList nl = doc.getElementsByTagName(KEY_ITEM);

            if (nl == null) {
                retryCount += 1;
                System.out.println("count" + retryCount);
                Log.i("sggrgr", "gergeg" + retryCount);
                if (retryCount > 3) {
                    Log.i("innnnnnnn", "gergeg" + retryCount);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            something_wrong.setVisibility(LinearLayout.VISIBLE);
                        }
                    });

                    return;
                } else {
                    Listviewcontent();
                    return;
                }
            }
            for (int i = 0; i < nl.getLength(); i++) {

                // creating new HashMap
                final HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value
                String statusValue = parser.getValue(e, KEY_Status);
                // Status is shown through SessionVariables' UI-string lookup rather than as sent.
                map.put(KEY_Status,  SessionVariables.getInstance().getUIString(statusValue));
                map.put(KEY_Orderid, parser.getValue(e, KEY_Orderid));
                // A rupee sign is put in front, so an amount of 250 reads ₹250 in the row.
                map.put(KEY_Amount,"₹"+ parser.getValue(e, KEY_Amount));
                String aval = parser.getValue(e, KEY_Amount);
                System.out.println("priny_valueOf_A" + aval);
                map.put(KEY_Time, parser.getValue(e, KEY_Time));
                map.put(KEY_Date, parser.getValue(e, KEY_Date));
                map.put(KEY_ID,parser.getValue(e,KEY_ID));


                // adding HashList to ArrayList
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // A new SimpleAdapter over the whole list so far is built for every
                            // order, so three orders replace the adapter three times; the first of
                            // these also dismisses the spinner.
                            menuItems.add(map);
                            SimpleAdapter mSchedule = new SimpleAdapter(Orderlist.this, menuItems, R.layout.listview,
                                    new String[]{KEY_Status, KEY_Orderid, KEY_Amount, KEY_Date, KEY_ID}, new int[]{R.id.status, R.id.orderid, R.id.amount, R.id.date,R.id.id});
                            listView.setAdapter(mSchedule);
                            progress.dismiss();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    something_wrong.setVisibility(LinearLayout.VISIBLE);
                }
            });

        }


    }

    /**
     * True when the active network is connected or connecting, false when there is none. It checks
     * only the device's network state, not whether the server answers.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_Help) {
            displayHelpline();
            return true;
        }

        // About, Terms and privacy each finish this screen after starting, so back from them does
        // not return here.
        if (id == R.id.About) {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.terms) {
            Intent intent = new Intent(this, Terms.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.privacy) {
            Intent intent = new Intent(this, privacy.class);
            startActivity(intent);
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume after onCreate, so closing the dialog here does not
        // wait for the fetch.
        progress.dismiss();
        SessionVariables.getInstance().toString();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to New_Order rather than to the previous screen.
        Intent intent = new Intent(Orderlist.this, New_Order.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the help layout for 2000 ms. Calling again within that time posts a second hide
     * without cancelling the first.
     */
    public void displayHelpline(){
        TextView helpline =(TextView)findViewById(R.id.helpline_text);
        helpline.requestFocus();
        help_layout.setVisibility(LinearLayout.VISIBLE);
        help_layout.requestFocus();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                help_layout.setVisibility(LinearLayout.GONE);
            }
        }, 2000);
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer and does not place the call; this screen
     * is then finished.
     */
    public void callHelpline(View view){
        Intent intent=new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:+91 5550100100"));
        startActivity(intent);
        finish();
    }
}
