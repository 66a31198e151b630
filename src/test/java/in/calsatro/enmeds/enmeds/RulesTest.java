/*
 * Unit checks of small rules that need no screen. They cover SessionVariables turning server
 * status codes into display text, Select_address.isValidPhone, SharedPrefManager and
 * SessionVariables writing to shared preferences, and GetStatus reading one order's status from
 * the StubServer into the session.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends ServerTest {

    @Test
    public void statusCodesShowAsText() {
        SessionVariables session = SessionVariables.getInstance();
        assertEquals("Sent to pharmacy", session.getUIString("New"));
        assertEquals("Confirmed by pharmacy", session.getUIString("pre"));
        assertEquals("Ready for pickup", session.getUIString("Dis"));
        assertEquals("Picked up", session.getUIString("Onthe_way"));
        assertEquals("Out for delivery", session.getUIString("dlry_inprogres"));
        assertEquals("Delivered", session.getUIString("DEL"));
        assertEquals("Canceled by pharmacy", session.getUIString("Canceled_by_Pharmacy"));
        assertEquals("Canceled", session.getUIString("Canceled"));
    }

    @Test
    public void mobileNumbersAreTenDigitsFromSixToNine() {
        assertTrue(Select_address.isValidPhone("9123456789"));
        assertTrue(Select_address.isValidPhone("6000000000"));
        assertFalse(Select_address.isValidPhone("5123456789"));
        assertFalse(Select_address.isValidPhone("+919123456789"));
        assertFalse(Select_address.isValidPhone("912345678"));
        assertFalse(Select_address.isValidPhone("91234567890"));
    }

    @Test
    public void sharedStoreHoldsIdsStatusAndOrderTogether() {
        // startServer clears the SharedPrefManager singleton, so this instance is built on this
        // test's application.
        SharedPrefManager store = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        store.storeToDb("status", "New");
        assertEquals("New", store.getStatus());
        store.setOrderid("105");
        assertEquals("105", store.getFromDb("orderid"));
        // setBuyerId also writes "buyerId" to the "MyPref" preferences, which are read back
        // directly on the next line.
        SessionVariables.getInstance().setBuyerId("7");
        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .getString("buyerId", null));
    }

    @Test
    public void orderStatusLookup() {
        // One GET call both returns the raw XML for order 102 and stores its id and status in
        // SessionVariables, so all three are checked after it.
        String answer = new GetStatus().GET("102");
        assertEquals("<order><order_id>102</order_id><status>Del</status></order>", answer);
        assertEquals("102", SessionVariables.getInstance().getOrderId());
        assertEquals("Del", SessionVariables.getInstance().getStatus());
    }
}
