/*
 * Drives the logged-in app through three entries of the options menu under Robolectric and checks
 * both the screens and the stub server afterwards. Each test starts from Host.reset() and a
 * session on device 860000000000011, opens one menu entry, clicks through its dialog and waits for
 * the screen that follows. Results are then read from Host.requests(), the server's stored JSON
 * and the shared preferences.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Language, handing over the master role and logging out from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {
    /**
     * User ids in the form the stub server stores them; ALI is the user whose session
     * Host.loggedInTourSeen opens in these tests, and MARYAM is the member who receives the master
     * role.
     */
    private static final String ALI = "0000198 9121234567", MARYAM = "0000198 9351234567";
    private TrackerServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The server is fetched after the reset, so the field holds the server Host provides for
        // this test.
        server = Host.server();
    }

    @Test
    public void theChosenLanguageIsSentAndTheAppStartsAgainInIt() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen("860000000000011");
        Host.tapOptionsMenu(launch, R.string.select_language);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.english).performClick();
        dialog.findViewById(R.id.select_btn).performClick();
        // Choosing a language restarts the app, so the checks that follow look at the next
        // launched activity rather than at launch.
        LaunchActivity again = Host.launchNext();
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("POST /api/users/update?")));
        // The choice is stored on the server in the user's attributes.clientLanguage, as well as
        // in the local language preference checked below.
        assertEquals("en", server.user(ALI).getAsJsonObject("attributes").get("clientLanguage").getAsString());
        Host.waitFor(() -> Host.shown(again) instanceof DashboardFragment);
        assertEquals("en", SharedPreferenceHelper.getSharedPreferenceString("language", null));
        assertEquals(Utility.getTrans(R.string.change_language_success), ShadowToast.getTextOfLatestToast());
        // The settings label, as Utility.getTrans gives it, has to appear among the texts of the
        // restarted activity's linearLayout.
        assertTrue(Host.texts(again.findViewById(R.id.linearLayout)).contains(Utility.getTrans(R.string.settings)));
    }

    @Test
    public void handingOverMasterLogsOut() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen("860000000000011");
        Host.tapOptionsMenu(launch, R.string.hand_in);
        // Waits until the member list has loaded the other member before any row is used.
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.scroll_layout), "مریم احمدی") != null);
        // The current user's row shows the name with the master label appended directly after it,
        // with nothing in between.
        assertTrue(Host.texts(launch.findViewById(R.id.scroll_layout)).contains("علی رضایی" + Utility.getTrans(R.string.master)));
        // row climbs from the name to the view holding the master button, so the click hits that
        // member's own button.
        row(launch, "مریم احمدی").findViewById(R.id.master).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
        assertEquals(Utility.getTrans(R.string.hand_in_success), ShadowToast.getTextOfLatestToast());
        // The handover request carries the device imei, the new master's user id with its space
        // URL-encoded as %20, and emptygroup=true.
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("POST /api/users/setmaster?imei=860000000000011&userid=0000198%209351234567&emptygroup=true")));
        JsonObject device = Host.device("860000000000011");
        assertEquals(MARYAM, device.get("master").getAsString());
        // Searches the JSON text of the device's users array, so ALI must not appear anywhere in
        // it after the handover.
        assertFalse(device.getAsJsonArray("users").toString().contains(ALI));
        // Handing over also ends this user's session: the api key is gone and the phone screen is
        // shown.
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
    }

    @Test
    public void loggingOutGoesBackToThePhoneScreen() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen("860000000000011");
        Host.tapOptionsMenu(launch, R.string.log_out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation dialog must show the log_out_confirm text somewhere in its window
        // before yes is pressed.
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(Utility.getTrans(R.string.log_out_confirm)));
        dialog.findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
        // Logging out clears the api key, the user id and the default device imei from the
        // preferences.
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
    }

    /** The list row that shows the name. */
    private static View row(LaunchActivity launch, String name) {
        // Starts from the view showing the name and climbs parent by parent until one contains the
        // master button; findViewById also searches a view's children, so the loop stops at the
        // first ancestor that holds the row's controls.
        View view = Host.find(launch.findViewById(R.id.scroll_layout), name);
        while (view.findViewById(R.id.master) == null)
            view = (View) view.getParent();
        return view;
    }
}
