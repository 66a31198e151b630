/*
 * Fetches an order's status with an HTTP GET on the status endpoint, passing the order id in the
 * query string. The body is read into one string, handed to XmlPullParserHandler, and returned.
 * Any exception is only logged, so the caller gets an empty string if nothing was read, or the
 * full body if the failure came during parsing.
 */
package in.calsatro.enmeds.enmeds;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetStatus {
    public GetStatus() {

    }

    /**
     * The order id is appended as given, so an id of 42 requests getstatus.php?orderid=42 and a
     * null id becomes orderid=null through string concatenation.
     */
    public String GET(String orderId){

        // Starts empty, so a failure before the body is read makes the method return "".
        String result = "";
        InputStream inputStream = null;
        String jsonurl = Constants.SERVER_URL+"/enmeds/buyer/getstatus/getstatus.php?orderid="+orderId;
        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            //make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(jsonurl));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

            // This also runs when the stream was null, and in that case the parser is given the
            // text "Did not work!".
            XmlPullParserHandler xmlPullParserHandler = new XmlPullParserHandler();
            xmlPullParserHandler.parseXml(result);

        } catch (Exception e) {
            // String.valueOf turns a missing exception message into the text null before it is
            // logged.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        return result;

    }
    /**
     * Joins all lines with no separator, so line breaks in the body are lost, and closes the
     * stream when done; an IOException passes up to the catch in GET.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }
}
