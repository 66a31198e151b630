/*
 * Checks the Orderlist screen, which is built from buyer "1"'s orders on the StubServer. Each row
 * shows the order id and a rupee amount and opens DeliveryDetails, and the options menu reaches
 * About, Terms and privacy, each of which returns to Orderlist when back is pressed.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderlistTest extends ServerTest {

    @Before
    public void signedIn() {
        signIn("1", "1");
    }

    @Test
    public void rowOpensItsOrderDetails() throws Exception {
        Orderlist orders = Robolectric.setupActivity(Orderlist.class);
        ListView list = orders.findViewById(R.id.list);
        // The adapter exists only after the order list has arrived, and buyer "1" has three
        // orders, so waiting for a count of 3 also waits for the whole list to load.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Position 1 is the second row. getView builds it directly, so its text can be read
        // without a layout pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("102", ((TextView) row.findViewById(R.id.orderid)).getText().toString());
        assertEquals("₹452.50", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        // The position and id of 1 match the row taken above, so the click listener opens order
        // 102.
        list.performItemClick(row, 1, 1);

        Intent details = nextScreen(orders);
        assertEquals(DeliveryDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("102", details.getStringExtra("orderid"));
        assertEquals("Delivered", details.getStringExtra("status"));
        // The "1" here is the pharmacy id from signIn, passed through to DeliveryDetails.
        assertEquals("1", details.getStringExtra("pharmacyid"));
    }

    @Test
    public void menuOpensAboutTermsAndPrivacy() throws Exception {
        // The two arrays run in parallel: the menu item at items[i] must open screens[i].
        Class<?>[] screens = {About.class, Terms.class, privacy.class};
        int[] items = {R.id.About, R.id.terms, R.id.privacy};
        for (int i = 0; i < items.length; i++) {
            // A fresh Orderlist is built for each menu item, so one round's menu click and back
            // press cannot affect the next.
            Orderlist orders = Robolectric.setupActivity(Orderlist.class);
            shadowOf(orders).clickMenuItem(items[i]);
            Intent intent = nextScreen(orders);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The cast only works because Terms and privacy extend About. If either did not,
            // asSubclass would throw a ClassCastException.
            About screen = (About) Robolectric.buildActivity(screens[i].asSubclass(About.class), intent).setup().get();
            String text = ((TextView) screen.findViewById(R.id.text)).getText().toString();
            // The text prefix is checked only for About (i == 0), and the message argument prints
            // the real text if that check fails.
            assertTrue(text, i > 0 || text.startsWith("EnMeds 1.0"));
            screen.onBackPressed();
            // Pressing back on each of these screens starts Orderlist again instead of simply
            // finishing.
            assertEquals(Orderlist.class.getName(), nextScreen(screen).getComponent().getClassName());
        }
    }
}
