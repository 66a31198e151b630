/*
 * Robolectric tests of the order details screen against the test server inherited from ServerTest,
 * with the buyer signed in before each test. Each test opens DeliveryDetails with order id, status
 * and pharmacy id extras. It then checks what the screen shows, which screen it starts, and,
 * through getstatus.php read directly, what changed on the server. Failure cases stop the server
 * or replace it with one that gives fixed answers.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DeliveryDetailsTest extends ServerTest {

    @Before
    public void signedIn() {
        signIn("1", "1");
    }

    /**
     * setup() drives the activity through create, start and resume, so its loads have started when
     * this returns.
     */
    private static DeliveryDetails open(String orderId, String status) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeliveryDetails.class)
                .putExtra("orderid", orderId).putExtra("status", status).putExtra("pharmacyid", "1");
        return Robolectric.buildActivity(DeliveryDetails.class, intent).setup().get();
    }

    /**
     * Waits until both prescription and mobile are set, meaning both server answers have been
     * applied, before any assertion.
     */
    private DeliveryDetails details(String orderId, String status) throws Exception {
        DeliveryDetails details = open(orderId, status);
        waitUntil(() -> details.prescription != null && details.mobile != null);
        return details;
    }

    private static String orderText(DeliveryDetails details) {
        return ((TextView) details.findViewById(R.id.textview1)).getText().toString();
    }

    /**
     * True when any dialog ever shown is still showing; used to prove that progress dialogs are
     * dismissed after failed loads.
     */
    private static boolean dialogUp() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the order's status from the server directly, without going through the app, so tests
     * can see what an action changed there.
     */
    private String statusOf(String orderId) {
        return new XMLParser().getXmlFromUrl(Constants.SERVER_URL + "/enmeds/buyer/getstatus/getstatus.php?orderid=" + orderId);
    }

    /**
     * Clicks the button, then the positive button of the most recent dialog; this relies on the
     * click having opened an AlertDialog.
     */
    private void confirm(View button) {
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newOrderCanBeCanceled() throws Exception {
        DeliveryDetails details = details("101", "Sent to pharmacy");
        // The displayed status comes from the "status" extra, not the server, whose record for
        // order 101 reads New.
        assertEquals("Status : Sent to pharmacy", ((TextView) details.findViewById(R.id.status)).getText().toString());
        confirm(details.findViewById(R.id.cancel));
        assertEquals(Orderlist.class.getName(), nextScreen(details).getComponent().getClassName());
        // The cancel request runs in the background, so the test waits for the server status
        // rather than reading it once.
        waitUntil(() -> statusOf("101").contains("<status>Canceled</status>"));
    }

    @Test
    public void failedCancelIsReported() throws Exception {
        DeliveryDetails details = details("101", "Sent to pharmacy");
        // With the server stopped, the cancel request fails: a Snackbar must report it and no
        // screen may be started.
        server.stop();
        confirm(details.findViewById(R.id.cancel));
        assertEquals("Order not canceled, try again", snackbar(details));
        assertNull(org.robolectric.Shadows.shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void failedLoadsLeaveNoDialogUp() throws Exception {
        // Order 999 is unknown to the server, so the details load fails.
        DeliveryDetails unknown = open("999", "Sent to pharmacy");
        waitUntil(() -> orderText(unknown).equals("Sorry failed to load order details"));
        settle();
        assertFalse(dialogUp());

        // The second case fails at the connection, with the server stopped, and must show a
        // different message.
        server.stop();
        DeliveryDetails offline = open("101", "Sent to pharmacy");
        waitUntil(() -> orderText(offline).equals("Sorry failed to load message"));
        settle();
        assertFalse(dialogUp());
    }

    @Test
    public void answerWithoutOrderOrWithEmptyFieldsLeavesNoDialogUp() throws Exception {
        // The details path answers an empty order. Every other path answers a pharmacy with an
        // empty DoorNo, which the screen must handle without leaving its dialog up.
        Constants.SERVER_URL = serverAnswering(path -> path.contains("deliverydetails") ? "<order/>"
                : "<order><Pharmacyname>Sri Balaji Medicals</Pharmacyname><DoorNo></DoorNo><MobileNo>9840012345</MobileNo></order>");
        DeliveryDetails details = open("101", "Sent to pharmacy");
        waitUntil(() -> "9840012345".equals(details.mobile));
        settle();
        assertFalse(dialogUp());
    }

    @Test
    public void deliveredOrderCanBeDeletedAndReordered() throws Exception {
        // A delivered order hides cancel and shows billing, amount and delivery person.
        DeliveryDetails details = details("102", "Delivered");
        assertEquals(View.GONE, details.findViewById(R.id.cancel).getVisibility());
        assertEquals("Bill amount : \u20B9 452.50", ((TextView) details.findViewById(R.id.amount)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.billing_layout).getVisibility());
        assertEquals("Mr. Suresh", ((TextView) details.findViewById(R.id.delivery_person)).getText().toString());

        // Reorder opens Review_Send with the order's prescription URL, instruction and pharmacy id
        // as extras.
        details.findViewById(R.id.re_order).performClick();
        Intent reorder = nextScreen(details);
        assertEquals(Review_Send.class.getName(), reorder.getComponent().getClassName());
        assertEquals(Constants.SERVER_URL + "/files/prescription.png", reorder.getStringExtra("prescription"));
        assertEquals("Ten days course", reorder.getStringExtra("instruction"));
        assertEquals("1", reorder.getStringExtra("pharmacyid"));

        // Deleting marks the order Hidden on the server and drops it from buyer 1's order list.
        confirm(details.findViewById(R.id.delete));
        assertEquals(Orderlist.class.getName(), nextScreen(details).getComponent().getClassName());
        waitUntil(() -> statusOf("102").contains("<status>Hidden</status>"));
        assertFalse(new XMLParser().getXmlFromUrl(Constants.SERVER_URL + "/enmeds/buyer/getstatus/getorderlist.php?buyerid=1")
                .contains("<order_id>102</order_id>"));
    }

    @Test
    public void onlyCanceledOrDeliveredOrdersCanBeDeleted() throws Exception {
        DeliveryDetails details = details("101", "Sent to pharmacy");
        // No confirm here: the delete is refused on the screen itself, and the server status stays
        // New.
        details.findViewById(R.id.delete).performClick();
        assertEquals("Only canceled or delivered order can be deleted", snackbar(details));
        assertTrue(statusOf("101").contains("<status>New</status>"));
    }
}
