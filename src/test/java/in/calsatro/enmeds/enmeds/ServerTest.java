package in.calsatro.enmeds.enmeds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import in.calsatro.enmeds.server.StubServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in on a free port for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;
    private final List<HttpServer> others = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(Paths.get("stubs/server/seed.txt"), 1);
        Constants.SERVER_URL = "http://127.0.0.1:" + server.start(0);
        // The app's singletons outlive a test in Robolectric's sandbox; each test starts a new process.
        Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SessionVariables.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        for (HttpServer other : others) {
            other.stop(0);
        }
    }

    /** A server whose answer to each request path is the given one's; its base URL. */
    protected String serverAnswering(Function<String, String> answer) throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = answer.apply(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        others.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort();
    }

    /** Runs the main looper, waiting for background work, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Runs the main looper for a second of waiting for background work. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen that activity opens, waiting for it. */
    protected static Intent nextScreen(final Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the Snackbar that the activity shows, waiting for it. */
    protected static String snackbar(final Activity activity) throws InterruptedException {
        final TextView[] text = new TextView[1];
        waitUntil(() -> (text[0] = activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text)) != null);
        return text[0].getText().toString();
    }

    /** A buyer signed in as Login leaves one. */
    protected static void signIn(String buyerId, String pharmacyId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit()
                .putString("logged", "logged").putString("buyerid", buyerId).commit();
        SessionVariables.getInstance().setBuyerId(buyerId);
        SessionVariables.getInstance().setPharmacyId(pharmacyId);
    }
}
