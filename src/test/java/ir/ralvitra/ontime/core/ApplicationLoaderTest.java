/*
 * Checks how the app reacts to the version the server reports and to an upgrade since its last
 * run. Each test resets the app and the server through Host, sets a version, starts the app from
 * the launcher and then finds the dialog by its text.
 */
package ir.ralvitra.ontime.core;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A new version of the app. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void aHigherVersionOnTheServerAsksForTheUpdate() throws Exception {
        serverVersion("43");
        LaunchActivity launch = (LaunchActivity) Host.start(true);
        Host.dialog(Utility.getTrans(R.string.new_app)).findViewById(R.id.yesbtn).performClick();
        assertFalse(launch.isFinishing()); // 43 is not mandatory
    }

    @Test
    public void aVersionDivisibleBy1000IsMandatory() throws Exception {
        serverVersion("1000");
        LaunchActivity launch = (LaunchActivity) Host.start(true);
        Dialog update = Host.dialog(Utility.getTrans(R.string.new_app));
        SecurityManager system = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException that carries the status, so it is
        // caught below instead of ending the JVM; the empty checkPermission lets other permission
        // checks pass, such as the one made when the old manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            update.findViewById(R.id.yesbtn).performClick();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        // The exit cut the click handler short, so the activity can be finishing here only if it
        // was finished before the exit call.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void afterAnUpgradeTheChangeLogShows() throws Exception {
        // A stored 41 stands for an earlier install; after start the test expects 42 to be stored.
        SharedPreferenceHelper.setSharedPreferenceInt("version", 41);
        Host.start(true);
        Dialog log = Host.dialog(Utility.getTrans(R.string.change_log) + "1.4.2:");
        assertTrue(Host.texts(log.getWindow().getDecorView()).contains("گزارش توقف‌ها روی نقشه\nیادآور سرویس‌ها"));
        assertEquals(42, SharedPreferenceHelper.getSharedPreferenceInt("version", 0));
    }

    private static void serverVersion(String version) throws Exception {
        TrackerServer server = Host.server();
        // Locks the server, as Host's reset and addOlder do when they change its live state.
        synchronized (server) {
            server.state().getAsJsonObject("settings").addProperty("androidversion", version);
        }
    }
}
