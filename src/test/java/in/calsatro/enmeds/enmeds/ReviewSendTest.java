/*
 * Drives Review_Send, the last step before an order is placed, against the StubServer, whose
 * outbox records the mail it would send and whose token() returns the push token stored for a
 * buyer. Each test opens the screen through review(), so buyer and pharmacy details start loading
 * in the background, and the tests wait on buyerAddress, mailidd or the name fields before
 * pressing send. The cases covered are an order that is placed, a server that is down, a missing
 * prescription, an unchecked agreement, a missing address, details that keep failing to load, and
 * a broadcast push message.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReviewSendTest extends ServerTest {

    /**
     * SERVER_URL is read when this is called, because startServer sets a new port for each test.
     */
    private Review_Send review() {
        return review(Constants.SERVER_URL + "/files/prescription.png");
    }

    private Review_Send review(String prescription) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Review_Send.class)
                .putExtra("prescription", prescription)
                .putExtra("instruction", "Two strips").putExtra("pharmacyid", SessionVariables.getInstance().getPharmacyId());
        return Robolectric.buildActivity(Review_Send.class, intent).setup().get();
    }

    /**
     * The agreement box has to be checked first. Without it, send only sets an error on the box,
     * as uncheckedAgreementIsRefused shows.
     */
    private static void send(Review_Send review) {
        ((CheckBox) review.findViewById(R.id.checkBox)).setChecked(true);
        review.findViewById(R.id.send_to_pharamcy).performClick();
    }

    @Test
    public void sendToPharmacyPlacesTheOrder() throws Exception {
        signIn("1", "1");
        RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).edit().putString("regId", "reg-1").commit();
        Review_Send review = review();
        waitUntil(() -> review.buyerAddress != null && review.mailidd != null);
        assertEquals("Sri Balaji Medicals", ((TextView) review.findViewById(R.id.pharmacy_name)).getText().toString());
        send(review);
        // Placing the order sends one mail and stores the buyer's push token, both in the
        // background, so the test waits for both.
        waitUntil(() -> server.outbox().size() == 1 && server.token("1") != null);
        // Moves the main looper's clock ahead three seconds so any delayed step before the success
        // screen runs.
        idleFor(3000);
        Intent placed = nextScreen(review);
        assertEquals(Order_placed_success.class.getName(), placed.getComponent().getClassName());

        // 105 is the id the server gives this new order, and the same id must show up in the mail,
        // in the order list and on the success screen.
        assertEquals("105", SessionVariables.getInstance().getOrderId());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token("1"));
        assertEquals("MAIL to balaji.medicals@example.com: new order 105 from Ravi Kumar (9876543210): Two strips "
                + Constants.SERVER_URL + "/files/prescription.png", server.outbox().get(0));
        // Reads buyer 1's order list straight from the server to confirm the new order was stored
        // with status New.
        String list = new XMLParser().getXmlFromUrl(Constants.SERVER_URL + "/enmeds/buyer/getstatus/getorderlist.php?buyerid=1");
        assertTrue(list.contains("<order><order_id>105</order_id><status>New</status>"));

        // The success screen is built from the intent Review_Send started, so it shows the order
        // number that was handed over.
        Order_placed_success success = Robolectric.buildActivity(Order_placed_success.class, placed).setup().get();
        assertEquals("Order number : 105", ((TextView) success.findViewById(R.id.order_number)).getText().toString());
        success.findViewById(R.id.view_orders).performClick();
        assertEquals(Orderlist.class.getName(), nextScreen(success).getComponent().getClassName());
    }

    @Test
    public void orderThatTheServerDidNotTakeIsNotShownAsPlaced() throws Exception {
        signIn("1", "1");
        Review_Send review = review();
        waitUntil(() -> review.buyerAddress != null && review.mailidd != null);
        // The server is stopped only after the details have loaded, so the send is the only step
        // that fails.
        server.stop();
        send(review);
        assertEquals("Order not placed, try again", snackbar(review));
        idleFor(3000);
        // Even three seconds later no screen has opened, so a failed order never reaches the
        // success screen.
        assertNull(org.robolectric.Shadows.shadowOf(review).getNextStartedActivity());
    }

    @Test
    public void missingPrescriptionGoesBackToNewOrder() throws Exception {
        signIn("1", "1");
        // A null prescription extra simulates an order that lost its upload.
        Review_Send review = review(null);
        waitUntil(() -> review.buyerAddress != null);
        send(review);
        assertEquals(New_Order.class.getName(), nextScreen(review).getComponent().getClassName());
        // New_Order opens at once, but the toast is checked only after the looper clock has moved
        // on.
        idleFor(3000);
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsThatFailToLoadAreRetriedAFewTimes() throws Exception {
        signIn("1", "1");
        AtomicInteger requests = new AtomicInteger();
        // Points the app at a server that answers "busy" to every path. It counts only requests
        // whose path contains "details" and adds 0 for all others.
        Constants.SERVER_URL = serverAnswering(path -> {
            requests.addAndGet(path.contains("details") ? 1 : 0);
            return "busy";
        });
        Review_Send review = review();
        TextView pharmacy = review.findViewById(R.id.pharmacy_name);
        TextView buyer = review.findViewById(R.id.buyer_name);
        // Both names switch to a message starting with "Sorry" once loading gives up.
        waitUntil(() -> pharmacy.getText().toString().startsWith("Sorry") && buyer.getText().toString().startsWith("Sorry"));
        // The first settle lets any retries still in flight finish. An unchanged count over the
        // second settle shows that requests stop instead of repeating forever.
        settle();
        int made = requests.get();
        settle();
        assertEquals(made, requests.get());
    }

    @Test
    public void pushNotificationIsShown() {
        signIn("1", "1");
        Review_Send review = review();
        // sendBroadcastSync delivers on the calling thread, so the toast already exists when the
        // next line reads it.
        LocalBroadcastManager.getInstance(review).sendBroadcastSync(new Intent("pushNotification").putExtra("message", "Order 105 confirmed"));
        assertEquals("Push notification: Order 105 confirmed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncheckedAgreementIsRefused() throws Exception {
        signIn("1", "1");
        Review_Send review = review();
        waitUntil(() -> review.buyerAddress != null);
        // Pressed without checking the box, so the send is refused.
        review.findViewById(R.id.send_to_pharamcy).performClick();
        assertEquals("Please agree to pay the invoice upon receiving medicines",
                ((CheckBox) review.findViewById(R.id.checkBox)).getError().toString());
        idleFor(3000);
        assertNull(org.robolectric.Shadows.shadowOf(review).getNextStartedActivity());
    }

    @Test
    public void missingAddressLeadsToSelectAddress() throws Exception {
        // Buyer "2" has no delivery address yet, so the buyer name shows a prompt instead of a
        // name.
        signIn("2", "2");
        Review_Send review = review();
        TextView name = review.findViewById(R.id.buyer_name);
        waitUntil(() -> name.getText().toString().equals("Enter your delivery address"));
        send(review);
        assertEquals("Enter delivery address", snackbar(review));
        // Select_address opens only after the clock moves on. It receives the instruction and
        // pharmacy id so the order can carry on.
        idleFor(2000);
        Intent address = nextScreen(review);
        assertEquals(Select_address.class.getName(), address.getComponent().getClassName());
        assertEquals("Two strips", address.getStringExtra("instruction"));
        assertEquals("2", address.getStringExtra("pharmacyid"));
    }
}
