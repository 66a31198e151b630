/*
 * Sends a new order to the server as a form POST built from values already held in the
 * SessionVariables singleton, so those values must be set before createOrders is called. The
 * response body is logged and handed to XmlPullParserHandler, and the order id is then read back
 * from SessionVariables for logging. The caller gets the raw response text, or null when the
 * connection or a stream fails.
 */
package in.calsatro.enmeds.enmeds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CreateOrders {
    String buyerId,pharmacyId,PrescriptionPath;

    /**
     * Reads the four order values from the session, posts them, and returns the reply joined into
     * one string with line breaks dropped; for example the lines "<a>" and "</a>" come back as
     * "<a></a>".
     */
    public String createOrders() {
        String buyerId = SessionVariables.getInstance().getBuyerId();

        String pharmacyId = SessionVariables.getInstance().getPharmacyId();
        String PrescriptionPath = SessionVariables.getInstance().getPrescriptionPath();
        String instruction = SessionVariables.getInstance().getInstruction();
        System.out.println("buyerId=" +buyerId);
        System.out.println("pharmacyId=" +pharmacyId);
        System.out.println("PrescriptionPath=" +PrescriptionPath);
        System.out.println("instruction=" +instruction);

        // Each value is form-encoded so a value such as "a&b" cannot split into an extra
        // parameter; a null session value is sent as the text null because encode goes through
        // String.valueOf.
        String data = "buyerid="+encode(buyerId)+"&"
                +"pharmacyid="+encode(pharmacyId)+"&"
                +"prescriptionpath="+encode(PrescriptionPath)+"&"
                +"instruction="+encode(instruction);
        System.out.println("parameters" +data);
        String responseString = null;
        try {
            URL url = new URL(Constants.SERVER_URL+"/enmeds/buyer/orders/createorder.php");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream is called below, and the writer is
            // flushed and closed before the input stream is opened so the whole body is sent
            // first.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestMethod("POST");
            OutputStreamWriter wr= new OutputStreamWriter(con.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();

            // Read the response
            InputStreamReader in = new InputStreamReader(con.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            StringBuilder response = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            responseString = response.toString();
            System.out.println("RESPONSE1" + responseString);
            XmlPullParserHandler xmlPullParserHandler = new XmlPullParserHandler();
            xmlPullParserHandler.parseXml(responseString);
            // The order id is taken from SessionVariables after parsing, not from responseString
            // itself.
            String myorder_number = SessionVariables.getInstance().getOrderId();
            System.out.println("myorder_number"+myorder_number);
            // Close the readers
            reader.close();
            in.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return responseString;
    }

    // Form-encodes a request value so characters like '&', '=' and '+' are sent intact.
    private static String encode(String value) {
        try {
            // UTF-8 form encoding turns "a&b=c d" into "a%26b%3Dc+d"; if the charset is
            // unavailable the catch sends the raw text instead.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
}
