/*
 * Home screen for a new order. The prescription image comes from a camera thumbnail or a picked
 * file, through onActivityResult, and is uploaded as multipart on a worker thread. The URL the
 * server answers becomes url, which Glide shows and the review button passes to Review_Send
 * together with the instruction and the session's pharmacy id. url survives recreation through
 * onSaveInstanceState and can also arrive as an extra from Review_Send. Without a url, Review_Send
 * is never opened.
 */
package in.calsatro.enmeds.enmeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Home screen: the buyer takes a photo of the prescription or picks an image file; it is uploaded,
 * shown, and with an instruction opens Review_Send.
 */
public class New_Order extends AppCompatActivity {

    /**
     * Request codes tell the two picker results apart in onActivityResult.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 200;
    private static final int PICK_FILE_REQUEST = 1;
    private String SERVER_URL = Constants.SERVER_URL + "/enmeds/buyer/upload/upload3.php";
    LinearLayout linearLayout;
    ImageView prescription;
    EditText instruction;
    ProgressDialog progress;
    /**
     * Server URL of the uploaded prescription. It is null until an upload succeeds or a value
     * arrives by extra or saved state; the review button refuses to go on while it is null.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionVariables.getInstance().setContext(getApplicationContext());
        setContentView(R.layout.activity_new_order);
        linearLayout = (LinearLayout) findViewById(R.id.new_order_layout);
        prescription = (ImageView) findViewById(R.id.prescription_image);
        instruction = (EditText) findViewById(R.id.instruction_text);

        // Review_Send's Update comes back with the order's prescription and instruction.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            instruction.setText(extras.getString("instructions"));
        }
        // Read after the extras, so after recreation the saved url wins over the one in the
        // starting intent.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(Review_Send.KEY_IMAGE_STORAGE_PATH);
        }
        if (url != null) {
            // Loads with the application context rather than the activity.
            Glide.with(getApplication()).load(url).into(prescription);
        }

        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No output URI is given, so the result comes back as the "data" extra that
                // onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
            }
        });
        findViewById(R.id.pick_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Limits the chooser to image types; the MIME type is later turned into the
                // upload's file extension.
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select prescription"), PICK_FILE_REQUEST);
            }
        });
        findViewById(R.id.review_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the image, so offline users see that message even
                // with no photo.
                if (!isOnline()) {
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                } else if (url == null) {
                    Snackbar.make(linearLayout, "Add a photo of your prescription", Snackbar.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(New_Order.this, Review_Send.class);
                    intent.putExtra("prescription", url);
                    intent.putExtra("instruction", instruction.getText().toString());
                    intent.putExtra("pharmacyid", SessionVariables.getInstance().getPharmacyId());
                    startActivity(intent);
                    // This screen is finished, so the instruction reaches Review_Send only through
                    // the extras above.
                    finish();
                }
            }
        });
        findViewById(R.id.my_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    startActivity(new Intent(New_Order.this, Orderlist.class));
                    finish();
                } else {
                    // Orderlist needs the network, so the move is refused offline.
                    Snackbar.make(linearLayout, "No internet connection!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled picker or a missing intent leaves url and the shown image unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // The camera app returns a thumbnail in the "data" extra; it is sent as a jpg.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // JPEG at quality 90, to match the default extension passed with it.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
                upload(jpg.toByteArray(), Review_Send.IMAGE_EXTENSION);
            } else if (requestCode == PICK_FILE_REQUEST && data.getData() != null) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // Maps the content type to an extension (for example image/png to png). An unknown
                // type gives null, and the default IMAGE_EXTENSION is used instead.
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(data.getData()));
                upload(readAll(in), extension == null ? Review_Send.IMAGE_EXTENSION : extension);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Snackbar.make(linearLayout, "Could not read the image", Snackbar.LENGTH_LONG).show();
        }
    }

    // Uploads the image as multipart; the server answers the stored file's URL.
    private void upload(final byte[] image, final String extension) {
        // Not cancelable, so the user waits until the UI callback below dismisses it, whether the
        // upload succeeds or fails.
        progress = new ProgressDialog(this);
        progress.setMessage("Uploading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    // A time-based boundary; it only has to differ from the image bytes.
                    String boundary = "----" + System.currentTimeMillis();
                    HttpURLConnection con = (HttpURLConnection) new URL(SERVER_URL).openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream out = new DataOutputStream(con.getOutputStream());
                    // One part named uploaded_file. Its filename is GALLERY_DIRECTORY_NAME, an
                    // underscore, the current millis and the extension, for example
                    // name_<millis>.png.
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                            + Review_Send.GALLERY_DIRECTORY_NAME + "_" + System.currentTimeMillis() + "." + extension + "\"\r\n\r\n");
                    out.write(image);
                    // The trailing "--" after the boundary closes the multipart body.
                    out.writeBytes("\r\n--" + boundary + "--\r\n");
                    out.close();
                    // Only a 200 answer is read, and only its first line, trimmed, is taken as the
                    // stored file's URL. Any other code leaves answer null.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        // An empty body makes readLine return null; the trim then throws and the
                        // catch below turns it into a failed upload.
                        answer = reader.readLine().trim();
                        reader.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final String uploaded = answer;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed first, so the dialog closes on both the failure and the
                        // success path.
                        progress.dismiss();
                        if (uploaded == null) {
                            Snackbar.make(linearLayout, "Upload failed", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // A new upload replaces the previous url; only the latest image is shown
                        // and sent for review.
                        url = uploaded;
                        Glide.with(getApplication()).load(url).into(prescription);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads in 8 KB chunks until read returns -1, then closes the stream. The whole file is held
     * in memory before the upload starts.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity, for example after rotation, restore and show the uploaded
        // image.
        outState.putString(Review_Send.KEY_IMAGE_STORAGE_PATH, url);
    }

    /**
     * True when there is an active network that is connected or connecting; no active network
     * gives false.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
