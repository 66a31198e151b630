/*
 * Covers the startup choices of SplashScreenActivity. It reads the minimum version from the server
 * into splash.version, then after a delay opens MobileValidate for a new buyer, New_Order for a
 * signed-in one, or Version when the minimum is above the installed version. No network, or no
 * reachable server, shows a connection-failure dialog instead. The second StubServer argument sets
 * the version the server reports.
 */
package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;


import java.nio.file.Paths;

import in.calsatro.enmeds.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SplashScreenActivityTest extends ServerTest {

    @Test
    public void newBuyerGoesToMobileValidation() throws Exception {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // version becomes 1 once the server has replied, and idleFor then moves the clock past the
        // splash delay.
        waitUntil(() -> splash.version == 1);
        idleFor(3000);
        assertEquals(MobileValidate.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void signedInBuyerGoesToNewOrder() throws Exception {
        signIn("1", "1");
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        waitUntil(() -> splash.version == 1);
        idleFor(3000);
        assertEquals(New_Order.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void minimumAboveInstalledVersionOpensVersion() throws Exception {
        // Replaces the server from startServer with one that reports version 2. SERVER_URL must be
        // updated because the new server has a different port, and stopServer later stops the new
        // one through the same field.
        server.stop();
        server = new StubServer(Paths.get("stubs/server/seed.txt"), 2);
        Constants.SERVER_URL = "http://127.0.0.1:" + server.start(0);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        waitUntil(() -> splash.version == 2);
        idleFor(1500);
        assertEquals(Version.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void unreachableServerEndsInConnectionFailure() throws Exception {
        // With the server down the version request fails in the background, so the dialog is
        // awaited instead of read at once.
        server.stop();
        Robolectric.setupActivity(SplashScreenActivity.class);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineShowsConnectionFailureAndRetryCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog is already showing when setup finishes, so it can be
        // read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Retry finishes the splash activity instead of trying again in place.
        dialog.findViewById(R.id.retryButton).performClick();
        assertTrue(splash.isFinishing());
    }
}
