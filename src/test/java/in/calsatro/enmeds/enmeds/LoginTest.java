/*
 * Robolectric tests of Login and Forgot_password against the test server from ServerTest. Sign-in
 * tests check the Snackbar, the next screen, the LoginPrefs file and SessionVariables. The version
 * check is driven by a counting server to bound its retries. The forgot-password tests check field
 * errors, the message, and the SMS recorded in the server's outbox.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ServerTest {

    /**
     * Builds a fresh Login and fills both fields without clicking, so each test chooses when to
     * sign in.
     */
    private Login loginWith(String phone, String password) {
        Login login = Robolectric.setupActivity(Login.class);
        ((EditText) login.findViewById(R.id.ed1)).setText(phone);
        ((EditText) login.findViewById(R.id.ed2)).setText(password);
        return login;
    }

    @Test
    public void rightPasswordSignsInAndOpensNewOrder() throws Exception {
        // An order of an earlier session that is past New does not hold the sign-in up.
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setOrderid("104");
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setStatus("Pre");
        Login login = loginWith("9876543210", "secret1");
        ((SwitchCompat) login.findViewById(R.id.rempasswordcheckbox)).setChecked(true);
        login.findViewById(R.id.SignIn).performClick();
        assertEquals("Login Success", snackbar(login));
        // Advances the looper 1.5 s before checking which screen was started.
        idleFor(1500);
        assertEquals(New_Order.class.getName(), nextScreen(login).getComponent().getClassName());

        // LoginPrefs must hold the logged marker and the buyer and pharmacy ids from the server's
        // answer.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        assertEquals("logged", prefs.getString("logged", ""));
        assertEquals("1", prefs.getString("buyerid", ""));
        assertEquals("1", prefs.getString("pharmacyid", ""));
        assertEquals("1", SessionVariables.getInstance().getBuyerId());
        assertEquals("Sri Balaji Medicals", SessionVariables.getInstance().getPharmacyname());

        // Remember me fills the fields in on the next start.
        RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        // LoginPrefs was just cleared, yet the fields still fill in, so the remembered number and
        // password are not kept in that file.
        Login again = Robolectric.setupActivity(Login.class);
        assertEquals("9876543210", ((EditText) again.findViewById(R.id.ed1)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.ed2)).getText().toString());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        Login login = loginWith("9876543210", "wrong");
        login.findViewById(R.id.SignIn).performClick();
        assertEquals("Login failed", snackbar(login));
        // A failed login must leave the session without a buyer id.
        assertNull(SessionVariables.getInstance().getBuyerId());
    }

    @Test
    public void versionCheckIsRetriedAtMostThreeTimes() throws Exception {
        // Two answers are tried: XML without the expected version data, and plain text that is not
        // XML. Each gets a fresh counting server.
        for (String answer : new String[]{"<enmeds/>", "busy"}) {
            AtomicInteger checks = new AtomicInteger();
            Constants.SERVER_URL = serverAnswering(path -> {
                checks.incrementAndGet();
                return answer;
            });
            Robolectric.setupActivity(Login.class);
            // The check count must reach 4, the first try plus three retries; settle() then gives
            // a fifth call time to happen, which the assert forbids.
            waitUntil(() -> checks.get() >= 4);
            settle();
            // The answer is the assert message, so a failure names which of the two cases broke.
            assertEquals(answer, 4, checks.get());
        }
    }

    @Test
    public void emptyFieldsAreMarked() {
        // With both fields empty, both errors are set by one click, not only the first.
        Login login = loginWith("", "");
        login.findViewById(R.id.SignIn).performClick();
        assertEquals("Enter your mobile number", ((EditText) login.findViewById(R.id.ed1)).getError().toString());
        assertEquals("Enter your password", ((EditText) login.findViewById(R.id.ed2)).getError().toString());

        Login passwordMissing = loginWith("9876543210", "");
        passwordMissing.findViewById(R.id.SignIn).performClick();
        // With a phone given, only the password field is marked, and the screen stays open.
        assertNull(((EditText) passwordMissing.findViewById(R.id.ed1)).getError());
        assertEquals("Enter your password", ((EditText) passwordMissing.findViewById(R.id.ed2)).getError().toString());
        assertTrue(!passwordMissing.isFinishing());
    }

    @Test
    public void forgotPasswordSendsItToARegisteredNumber() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        login.findViewById(R.id.forgotpass).performClick();
        // The intent Login started is used to build Forgot_password, so the screen runs as Login
        // launched it.
        Forgot_password forgot = Robolectric.buildActivity(Forgot_password.class, nextScreen(login)).setup().get();
        EditText mobile = forgot.findViewById(R.id.forgot_mobile);

        // The same screen takes three clicks; each one replaces the previous error on the field.
        forgot.findViewById(R.id.send_password).performClick();
        assertEquals("Enter your mobile number", mobile.getError().toString());
        // Five digits fail Select_address.isValidPhone, so no request is sent.
        mobile.setText("12345");
        forgot.findViewById(R.id.send_password).performClick();
        assertEquals("Enter a valid mobile number", mobile.getError().toString());

        mobile.setText("9123456780");
        forgot.findViewById(R.id.send_password).performClick();
        assertEquals("Your password has been sent to 9123456780", snackbar(forgot));
        // The outbox holds every SMS the test server sent; a registered number gets exactly one,
        // carrying its password.
        assertEquals("[SMS to 9123456780: your password is secret2]", server.outbox().toString());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownNumber() throws Exception {
        Forgot_password forgot = Robolectric.setupActivity(Forgot_password.class);
        ((EditText) forgot.findViewById(R.id.forgot_mobile)).setText("9000000000");
        forgot.findViewById(R.id.send_password).performClick();
        // An unknown number gets the not-registered message, and the server sends no SMS.
        assertEquals("This mobile number is not registered", snackbar(forgot));
        assertTrue(server.outbox().isEmpty());
    }
}
