/*
 * Exercises the New_Order screen against the StubServer that ServerTest starts on a fresh port for
 * each test. Picking a file or taking a photo uploads the prescription and fills order.url, and
 * review_order forwards that url, the typed instruction and the pharmacy id to Review_Send. Each
 * test signs in as buyer "1" with pharmacy "1" first, so the ids asserted in the extras come from
 * SessionVariables. Uploads run in the background, so they are awaited with waitUntil, which pumps
 * the main looper every 50 ms for up to about ten seconds.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NewOrderTest extends ServerTest {

    @Before
    public void signedIn() {
        signIn("1", "1");
    }

    @Test
    public void pickedImageIsUploadedAndGoesToReview() throws Exception {
        // The picked content is exactly these bytes, so comparing them with what order.url later
        // returns shows the upload stored them unchanged.
        byte[] image = Files.readAllBytes(Paths.get("stubs/server/files/prescription.png"));
        Uri picked = Uri.parse("content://images/prescription");
        // Registering the stream on Robolectric's content resolver lets the activity open the
        // picked Uri as if another app had supplied it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));

        New_Order order = Robolectric.setupActivity(New_Order.class);
        order.findViewById(R.id.pick_file).performClick();
        // pick_file starts a chooser, and the GET_CONTENT request sits inside it as EXTRA_INTENT,
        // which is why the next line unwraps it.
        Intent chooser = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Handing back the same chooser intent lets Robolectric deliver the result to the request
        // code it was started with.
        shadowOf(order).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload happens off the main thread, and url stays null until the server has
        // answered.
        waitUntil(() -> order.url != null);
        // Downloads the stored copy over HTTP from the url the server returned.
        try (InputStream stored = new URL(order.url).openStream()) {
            assertArrayEquals(image, stored.readAllBytes());
        }

        ((EditText) order.findViewById(R.id.instruction_text)).setText("Two strips");
        order.findViewById(R.id.review_order).performClick();
        // nextScreen reads the application-wide queue of started activities, so it also sees
        // launches made through the activity.
        Intent review = nextScreen(order);
        assertEquals(Review_Send.class.getName(), review.getComponent().getClassName());
        assertEquals(order.url, review.getStringExtra("prescription"));
        assertEquals("Two strips", review.getStringExtra("instruction"));
        // This "1" is the pharmacy id set by signIn and does not come from the picked file.
        assertEquals("1", review.getStringExtra("pharmacyid"));
    }

    @Test
    public void photoIsUploadedAsJpg() throws Exception {
        New_Order order = Robolectric.setupActivity(New_Order.class);
        order.findViewById(R.id.take_photo).performClick();
        // The camera request gets only a thumbnail back, in the "data" extra, because no output
        // Uri is passed with ACTION_IMAGE_CAPTURE.
        Intent camera = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A blank 8 by 8 bitmap is enough to give the activity an image to upload.
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(order).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        waitUntil(() -> order.url != null);
        assertTrue(order.url.endsWith(".jpg"));
    }

    @Test
    public void noPrescriptionStays() throws Exception {
        New_Order order = Robolectric.setupActivity(New_Order.class);
        order.findViewById(R.id.review_order).performClick();
        assertEquals("Add a photo of your prescription", snackbar(order));
        assertTrue(!order.isFinishing());
    }

    @Test
    public void updateFromReviewComesBackFilledIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Review_Send.class)
                .putExtra("prescription", Constants.SERVER_URL + "/files/prescription.png")
                .putExtra("instruction", "Generic brands").putExtra("pharmacyid", "1");
        Review_Send review = Robolectric.buildActivity(Review_Send.class, intent).setup().get();
        review.findViewById(R.id.Update).performClick();
        New_Order order = Robolectric.buildActivity(New_Order.class, nextScreen(review)).setup().get();
        assertEquals("Generic brands", ((EditText) order.findViewById(R.id.instruction_text)).getText().toString());

        order.findViewById(R.id.review_order).performClick();
        assertEquals(Constants.SERVER_URL + "/files/prescription.png", nextScreen(order).getStringExtra("prescription"));
    }

    @Test
    public void ordersButtonOpensOrderlist() throws Exception {
        New_Order order = Robolectric.setupActivity(New_Order.class);
        order.findViewById(R.id.my_orders).performClick();
        assertEquals(Orderlist.class.getName(), nextScreen(order).getComponent().getClassName());
    }
}
