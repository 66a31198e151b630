/*
 * The answer is walked as a stream of pull events. The text of the element that is open is kept,
 * so its end tag can hand that text to the matching session setter. Matching is on exact,
 * case-sensitive tag names wherever they are nested.
 */
package in.calsatro.enmeds.enmeds;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Reads a server answer into SessionVariables: each of its tags that the answer holds is set by
// its setter; a tag that the answer lacks leaves its value as it was.
public class XmlPullParserHandler {

    /**
     * A null xml makes the StringReader constructor throw, which the catch below swallows, so the
     * session is left unchanged.
     */
    public void parseXml(String xml) {
        SessionVariables session = SessionVariables.getInstance();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Reset at each start tag, so an empty element does not inherit earlier text.
                    // For example, with <a>x</a><status/>, setStatus gets "" and not "x".
                    text = "";
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    // Case-sensitive: a tag named Status or OrderId matches nothing and is
                    // skipped.
                    String tag = parser.getName();
                    if (tag.equals("buyerid")) {
                        session.setBuyerId(text);
                    } else if (tag.equals("firstname")) {
                        session.setfirstname(text);
                    } else if (tag.equals("pharmacyid")) {
                        session.setPharmacyId(text);
                    } else if (tag.equals("pharmacyname")) {
                        session.setPharmacyname(text);
                    } else if (tag.equals("order_id")) {
                        session.setOrderId(text);
                    } else if (tag.equals("status")) {
                        session.setStatus(text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
