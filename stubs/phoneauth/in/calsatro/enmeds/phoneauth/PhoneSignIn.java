// Stand-in for a phone sign-in service (an SMS code sent to the number), written for this project:
// no such service can be reached here. It makes a 6-digit code for the number, writes it to the log
// as the SMS would bring it, and checks the code that the buyer types.
package in.calsatro.enmeds.phoneauth;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class PhoneSignIn {

    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void sendCode(String phoneNumber) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phoneNumber, code);
        Log.i("PhoneSignIn", "SMS to " + phoneNumber + ": your verification code is " + code);
    }

    public static synchronized boolean verify(String phoneNumber, String code) {
        return code.equals(codes.get(phoneNumber));
    }
}
