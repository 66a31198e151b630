/*
 * Tests Select_address, where buyer "2" enters a delivery address before going back to
 * Review_Send. address() signs in and opens the screen with the prescription, instruction and
 * pharmacy extras it must pass back, and filledIn types values that pass every field check. The
 * cases covered are a saved address read back from the server, a save the server refuses, and the
 * error shown on each field's TextInputLayout.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelectAddressTest extends ServerTest {

    private Select_address address() {
        // Buyer "2" is the one whose address gets written, and signIn must run before the activity
        // is built.
        signIn("2", "2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Select_address.class)
                .putExtra("prescription", "http://pres").putExtra("instruction", "Two strips").putExtra("pharmacyid", "2");
        return Robolectric.buildActivity(Select_address.class, intent).setup().get();
    }

    private static void type(Select_address activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Errors are read from the TextInputLayout around each field, not from the EditText, and null
     * means that field has no error.
     */
    private static String error(Select_address activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static Select_address filledIn(Select_address activity) {
        type(activity, R.id.delivery_person_name, "Priya S");
        // Ten digits starting with 9 and a six-digit pincode. fieldErrors shows that a number
        // starting with 5 and a five-digit pincode are rejected.
        type(activity, R.id.delivery_mobile_number, "9123456780");
        type(activity, R.id.delivery_pincode, "560001");
        type(activity, R.id.supported_area, "MG Road");
        type(activity, R.id.delivery_street, "Brigade Road");
        type(activity, R.id.delivery_door_no, "3/1");
        type(activity, R.id.delivery_landmark, "Near the park");
        return activity;
    }

    @Test
    public void savedAddressGoesBackToReview() throws Exception {
        Select_address activity = filledIn(address());
        activity.findViewById(R.id.change_delivery_address).performClick();
        // A second tap while the address is on its way sends nothing more.
        assertFalse(activity.findViewById(R.id.change_delivery_address).isEnabled());
        assertEquals("Delivery address added", snackbar(activity));
        final XMLParser parser = new XMLParser();
        // Polls the buyer's details until the typed name, door number, street and area appear in
        // that order, which shows the server stored them.
        waitUntil(() -> parser.getXmlFromUrl(Constants.SERVER_URL + "/enmeds/buyer/buyerdetails/buyerdetails.php?buyerid=2")
                .contains("<deliveryname>Priya S</deliveryname><doorno>3/1</doorno><streetname>Brigade Road</streetname><area>MG Road</area>"));
        // Review_Send opens only after the clock advances. It gets the original extras plus
        // address_selected set to "Success".
        idleFor(2000);
        Intent review = nextScreen(activity);
        assertEquals(Review_Send.class.getName(), review.getComponent().getClassName());
        assertEquals("http://pres", review.getStringExtra("prescription"));
        assertEquals("Two strips", review.getStringExtra("instruction"));
        assertEquals("2", review.getStringExtra("pharmacyid"));
        assertEquals("Success", review.getStringExtra("address_selected"));
    }

    @Test
    public void addressThatTheServerDidNotTakeStaysToBeSent() throws Exception {
        Select_address activity = filledIn(address());
        // Stopping the server before the tap makes the save fail.
        server.stop();
        activity.findViewById(R.id.change_delivery_address).performClick();
        assertEquals("Delivery address not added, try again", snackbar(activity));
        idleFor(2000);
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
        // After a failure the button is enabled again so the buyer can send the address once more.
        assertTrue(activity.findViewById(R.id.change_delivery_address).isEnabled());
    }

    @Test
    public void fieldErrors() {
        Select_address activity = address();
        // 5123456789 fails the first-digit rule and 56001 has only five digits. Every other field
        // is left empty.
        type(activity, R.id.delivery_mobile_number, "5123456789");
        type(activity, R.id.delivery_pincode, "56001");
        activity.findViewById(R.id.change_delivery_address).performClick();
        assertEquals("Enter name", error(activity, R.id.delivery_person_inputLayout));
        assertEquals("Enter a valid mobile number", error(activity, R.id.mobile_number_textinput));
        assertEquals("Enter valid pincode", error(activity, R.id.pincode_input_layout));
        assertEquals("Enter your area", error(activity, R.id.area));
        assertEquals("Enter street name", error(activity, R.id.street));
        assertEquals("Enter door number", error(activity, R.id.door_no_input_layout));
        assertEquals("Enter landmark", error(activity, R.id.landmark_input_layout));
        // The city field gets no error on submit and reports one only when it is tapped.
        assertNull(error(activity, R.id.city_input_layout));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.delivery_city).performClick();
        assertEquals("City can't be changed", error(activity, R.id.city_input_layout));
        // An empty outbox shows that the rejected form made the server send no mail.
        assertTrue(server.outbox().isEmpty());
    }
}
