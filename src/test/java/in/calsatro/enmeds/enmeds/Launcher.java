package in.calsatro.enmeds.enmeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: the launcher activity under Robolectric, against the server named by
 * -Denmeds.server; prints each screen that opens until none opens for ten seconds.
 * Run: mvn test -Dtest=Launcher -Denmeds.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Constants.SERVER_URL = System.getProperty("enmeds.server", "http://127.0.0.1:8080");
        Activity screen = Robolectric.setupActivity(SplashScreenActivity.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (int quiet = 0; quiet < 100; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("Screen: " + screen.getClass().getSimpleName());
                quiet = 0;
            }
        }
    }
}
