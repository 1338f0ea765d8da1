package start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import device.BreathDevice;

/**
 * The app's start: runs the backend stand-in, then starts the launcher under Robolectric as Android does,
 * prints the texts the screen shows and writes its screenshot to target/screen.png.
 * Run by `mvn -q -o test-compile exec:exec` (see README).
 */
public class StartApp {

    public static void main(String[] args) {
        // The backend starts before any screen, so the app's first requests find it on port 8765.
        BackendServer server = BackendServer.start(8765);
        // The test runs through JUnitCore because only the Robolectric runner builds the Android
        // environment the app needs.
        Result result = new JUnitCore().run(Launch.class);
        server.stop();
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // The exit code is 0 only when the launch test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // With DEVICES=on in the environment the stand-in breath devices (an AIRE and an AIRE 2) are in range.
            if ("on".equals(System.getenv("DEVICES"))) {
                // The phone's Bluetooth is set up before the devices are installed and before the
                // launcher starts.
                PhoneBluetooth.setUp();
                // false installs an AIRE (gen1), true an AIRE 2, each at its own address.
                BreathDevice.install(RuntimeEnvironment.getApplication(), "02:00:00:00:00:01", false);
                BreathDevice.install(RuntimeEnvironment.getApplication(), "02:00:00:00:00:02", true);
            }
            Activity screen = Screens.start(Screens.launcherIntent());
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : Screens.texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
            Screens.screenshot(screen, "target/screen.png");
            System.out.println("Screenshot: target/screen.png");
        }
    }
}
