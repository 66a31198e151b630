/*
 * Follows sign-up from MobileValidate to VerifyPhoneActivity and on to Login, plus the refusal of
 * a number that is too short. The SMS code is read from the "PhoneSignIn" log tag, whose message
 * ends with the six-digit code, so the test can enter a wrong code first and then the right one.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SignUpTest extends ServerTest {

    @Test
    public void numberThenSmsCodeOpensLogin() throws Exception {
        MobileValidate mobile = Robolectric.setupActivity(MobileValidate.class);
        // With India selected, phonenumber carries a +91 prefix while phone keeps the ten digits
        // as typed.
        assertEquals("India", ((Spinner) mobile.findViewById(R.id.spinnerCountries)).getSelectedItem());
        ((EditText) mobile.findViewById(R.id.editTextPhone)).setText("9876543210");
        mobile.findViewById(R.id.buttonContinue).performClick();
        Intent verify = nextScreen(mobile);
        assertEquals(VerifyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("+919876543210", verify.getStringExtra("phonenumber"));
        assertEquals("9876543210", verify.getStringExtra("phone"));

        VerifyPhoneActivity activity = Robolectric.buildActivity(VerifyPhoneActivity.class, verify).setup().get();
        EditText code = activity.findViewById(R.id.editTextCode);
        // An empty code must be rejected before any comparison is made.
        code.setText("");
        activity.findViewById(R.id.buttonSignIn).performClick();
        assertEquals("Enter valid code", code.getError().toString());

        // The first log entry under this tag holds the sent code as its last six characters.
        String sms = ShadowLog.getLogsForTag("PhoneSignIn").get(0).msg;
        String sent = sms.substring(sms.length() - 6);
        // Picks a code that is sure to be wrong: 111111 if the sent code is 000000, otherwise
        // 000000.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.buttonSignIn).performClick();
        assertEquals("Wrong code", code.getError().toString());
        // A wrong code leaves the verification screen open.
        assertTrue(!activity.isFinishing());

        code.setText(sent);
        activity.findViewById(R.id.buttonSignIn).performClick();
        assertEquals(Login.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void shortNumberIsRefused() {
        MobileValidate mobile = Robolectric.setupActivity(MobileValidate.class);
        EditText phone = mobile.findViewById(R.id.editTextPhone);
        // Five digits fail the length check, so the error is set and no screen starts.
        phone.setText("98765");
        mobile.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Valid number is required", phone.getError().toString());
        assertNull(org.robolectric.Shadows.shadowOf(mobile).getNextStartedActivity());
    }
}
