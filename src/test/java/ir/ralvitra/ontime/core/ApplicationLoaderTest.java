package ir.ralvitra.ontime.core;

import android.app.Dialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J18: a new version of the app. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    private JsonObject saved;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        saved = Host.server().state().deepCopy();
    }

    @After
    public void restore() throws Exception {
        TrackerServer server = Host.server();
        synchronized (server) {
            for (String key : saved.keySet())
                server.state().add(key, saved.get(key));
        }
    }

    @Test
    public void aHigherVersionOnTheServerAsksForTheUpdate() throws Exception {
        serverVersion("43");
        LaunchActivity launch = (LaunchActivity) Host.start(true);
        dialog(Utility.getTrans(R.string.new_app)).findViewById(R.id.yesbtn).performClick();
        assertFalse(launch.isFinishing()); // 43 is not mandatory
    }

    @Test
    public void aVersionDivisibleBy1000IsMandatory() throws Exception {
        serverVersion("1000");
        LaunchActivity launch = (LaunchActivity) Host.start(true);
        Dialog update = dialog(Utility.getTrans(R.string.new_app));
        SecurityManager system = System.getSecurityManager();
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
        assertTrue(launch.isFinishing());
    }

    @Test
    public void afterAnUpgradeTheChangeLogShows() throws Exception {
        SharedPreferenceHelper.setSharedPreferenceInt("version", 41);
        Host.start(true);
        Dialog log = dialog(Utility.getTrans(R.string.change_log) + "1.4.2:");
        assertTrue(Host.texts(log.getWindow().getDecorView()).contains("گزارش توقف‌ها روی نقشه\nیادآور سرویس‌ها"));
        assertEquals(42, SharedPreferenceHelper.getSharedPreferenceInt("version", 0));
    }

    private static void serverVersion(String version) throws Exception {
        TrackerServer server = Host.server();
        synchronized (server) {
            server.state().getAsJsonObject("settings").addProperty("androidversion", version);
        }
    }

    /** The shown dialog with that text, waiting for it. */
    private static Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        Host.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && Host.find(dialog.getWindow().getDecorView(), text) != null)
                    return (found[0] = dialog) != null;
            return false;
        });
        return found[0];
    }
}
