/*
 * Stand-in for the device that hosts the app: Robolectric starts the launcher activity,
 * SplashScreen, against the API stand-in (api.ApiServer), then starts each screen the app asks
 * for, as Android would, and says which screens it reached.
 * Run: mvn -q test -Dtest=AppHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import api.ApiServer;

import nl.ixvovel.toonti.me.SplashScreen;
import nl.ixvovel.toonti.me.data.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(Constants.API_KEY);
        Constants.BASE_URL = api.url();
        Constants.API_URL = api.url() + "/api2";
        try {
            Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            System.out.println("Started " + screen.getClass().getSimpleName() + ", API stand-in at " + api.url());
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The previous screen is never paused or stopped here, unlike Android, which
                    // pauses it when the next screen starts.
                    screen = Robolectric.buildActivity(type, next).setup().get();
                    System.out.println("Reached " + screen.getClass().getSimpleName());
                    // The run ends two seconds after the last new screen, unlike Android, which
                    // keeps the app running.
                    deadline = System.currentTimeMillis() + 2000;
                }
                Thread.sleep(50);
            }
        } finally {
            api.stop();
        }
    }
}
