/*
 * Robolectric tests of the device users list, opened from the options tab. users opens the list
 * and waits for its two rows. addUser drives the add dialog, and row climbs from a shown text to
 * the list row that holds the action buttons. The master's test adds a number and removes a
 * member. It then hands over the master role and checks that the app returns to the dashboard and
 * no longer counts itself master. The other tests check that a bad number is refused before any
 * request, and what a plain member can do.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The users of the device: adding, removing and handing over the master role. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUsersFragmentTest {
    /**
     * The other member on both test devices: a plain member on ...011 and the master on ...022.
     */
    private static final String MARYAM = "مریم احمدی";
    /**
     * Taken from Host in setUp and used as the lock when editing the server's device records.
     */
    private TrackerServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.server();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn
    public void theMasterAddsAUserRemovesAnotherAndHandsOverTheMasterRole() throws Exception {
        LaunchActivity launch = users("860000000000011");
        // The master's row shows the name directly followed by the translated master label.
        assertTrue(Host.texts(launch.findViewById(R.id.scroll_layout)).contains("علی رضایی" + Utility.getTrans(R.string.master)));
        Dialog dialog = addUser(launch, "0912 111 2233");
        // Typed as "0912 111 2233", the number is listed as "98 9121112233", with the spaces and
        // leading zero gone and the country code in front. The server stores it as "0000198
        // 9121112233".
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.scroll_layout), "98 9121112233") != null);
        assertFalse(dialog.isShowing());
        assertTrue(Host.device("860000000000011").getAsJsonArray("users").toString().contains("0000198 9121112233"));

        // on this 320 dp wide phone the member's name and phone fit beside the two buttons
        assertEquals(1, ((TextView) row(launch, MARYAM).findViewById(R.id.name_txt)).getLineCount());
        assertEquals(1, ((TextView) row(launch, MARYAM).findViewById(R.id.phone_txt)).getLineCount());
        row(launch, MARYAM).findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.scroll_layout), MARYAM) == null);
        // After the confirmed removal, her number is gone from the server's users array as well as
        // from the list.
        assertFalse(Host.device("860000000000011").getAsJsonArray("users").toString().contains("0000198 9351234567"));

        // Handing the master role to the new user makes the app leave this screen for the
        // dashboard.
        row(launch, "98 9121112233").findViewById(R.id.master).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof DashboardFragment);
        assertEquals("0000198 9121112233", Host.device("860000000000011").get("master").getAsString());
        // Once the role is handed over, Cache no longer marks the phone as master. Reopening the
        // list then shows the add button with the user_management label that a plain member sees.
        assertFalse(Cache.isMaster());
        Host.openOptionsTab(launch);
        launch.findViewById(R.id.deviceUsersFragment).performClick();
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.scroll_layout), "98 9121112233") != null);
        assertEquals(Utility.getTrans(R.string.user_management), ((TextView) launch.findViewById(R.id.add_user_btn)).getText().toString());
    }

    @Test
    public void anInvalidNumberIsRefused() throws Exception {
        LaunchActivity launch = users("860000000000011");
        // "12345" is refused in the app: a toast, the dialog stays open, and no addtogroup request
        // reaches the server.
        Dialog dialog = addUser(launch, "12345");
        assertEquals(Utility.getTrans(R.string.invalid_phonenumber), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(Host.requests().stream().anyMatch(r -> r.contains("users/addtogroup")));
    }

    @Test
    public void aPlainMemberCannotAddRemoveOthersOrHandOver() throws Exception {
        synchronized (server) {
            Host.device("860000000000022").addProperty("needguarantee", "false");
        }
        LaunchActivity launch = users("860000000000022");
        View add = launch.findViewById(R.id.add_user_btn);
        assertEquals(Utility.getTrans(R.string.user_management), ((TextView) add).getText().toString());
        // With no click listener the button is only a label for a plain member.
        assertFalse(add.hasOnClickListeners());
        // The master's row ends with the master label, and it offers a plain member neither remove
        // nor hand over.
        View master = row(launch, MARYAM + Utility.getTrans(R.string.master));
        assertEquals(View.GONE, master.findViewById(R.id.remove).getVisibility());
        assertEquals(View.GONE, master.findViewById(R.id.master).getVisibility());
        View self = row(launch, "علی رضایی");
        assertEquals(View.VISIBLE, self.findViewById(R.id.remove).getVisibility()); // leaving is allowed
        assertEquals(View.GONE, self.findViewById(R.id.master).getVisibility());
    }

    /** Logged in on the device, the user opens the options tab, then the users of the device. */
    private static LaunchActivity users(String imei) throws Exception {
        // Waiting for exactly two rows ensures the list has loaded before a test reads it; both
        // test devices start with two users.
        LaunchActivity launch = Host.openOptionsTab(Host.loggedInTourSeen(imei));
        launch.findViewById(R.id.deviceUsersFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceUsersFragment
                && ((ViewGroup) launch.findViewById(R.id.scroll_layout)).getChildCount() == 2);
        return launch;
    }

    /** Taps "add user", types the number in the dialog and submits it. */
    private static Dialog addUser(LaunchActivity launch, String number) {
        launch.findViewById(R.id.add_user_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.user_country_code);
        Host.waitFor(() -> code.getText().length() > 0); // the country chosen first fills its code
        ((EditText) dialog.findViewById(R.id.input_user)).setText(number);
        dialog.findViewById(R.id.submit).performClick();
        // The condition always holds, so this call is used only for what Host.waitFor does before
        // checking, leaving the submit handled by the time the caller asserts.
        Host.waitFor(() -> true);
        return dialog;
    }

    /** The list row that shows the text. */
    private static View row(LaunchActivity launch, String text) {
        View view = Host.find(launch.findViewById(R.id.scroll_layout), text);
        // Climbs the parents until one contains a remove button, the list row, so either the name
        // or the phone text can locate a row.
        while (view.findViewById(R.id.remove) == null)
            view = (View) view.getParent();
        return view;
    }
}
