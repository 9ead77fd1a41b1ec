/*
 * Logs in through the code screen and then picks a device from the list, covering the screens that
 * can come before the dashboard. A master choosing a device that needs a guarantee passes through
 * the policy and guarantee screens, a user with an empty name through the user info screen, and a
 * member who is not master is stopped with a toast. Each successful path ends by checking the
 * default device preference and what the stub server stored. The last test reaches the same list
 * from the options tab.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device chosen after logging in, when it needs a guarantee or the user a name. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceFragmentTest {
    private TrackerServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.server();
    }

    /**
     * Requests a code for the phone, types the code the server last issued and waits until the
     * device list shows device 860000000000022, which both test phones see.
     */
    private LaunchActivity devices(String phone) throws Exception {
        LaunchActivity launch = Host.codeScreen(phone);
        Host.enterCode(launch, server.lastCode());
        Host.waitFor(() -> Host.shown(launch) instanceof SelectDeviceFragment && Host.find(launch.findViewById(R.id.device_list), "860000000000022") != null);
        return launch;
    }

    private static void type(LaunchActivity launch, int id, String text) {
        ((EditText) launch.findViewById(id)).setText(text);
    }

    @Test
    public void theMasterGivesTheGuaranteeBeforeTheDashboard() throws Exception {
        LaunchActivity launch = devices("09351234567");
        Host.clickText(launch.findViewById(R.id.device_list), "860000000000022");
        // Choosing that device as its master first shows fill_guarantee and then the policy
        // screen.
        assertEquals(Utility.getTrans(R.string.fill_guarantee), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> Host.shown(launch) instanceof PolicyFragment);
        launch.findViewById(R.id.accept_policy_check).performClick();
        launch.findViewById(R.id.accept_policy_btn).performClick();
        // Also waits for the guarantees/userinfo request, so the form is typed only after that
        // request has gone out.
        Host.waitFor(() -> Host.shown(launch) instanceof GuaranteeFragment
                && Host.requests().stream().anyMatch(r -> r.startsWith("GET /api/guarantees/userinfo")));
        type(launch, R.id.name_edt, "مریم");
        type(launch, R.id.lastname_edt, "احمدی");
        type(launch, R.id.nationalid_edt, "0012345678");
        type(launch, R.id.plate_edit, "45ج678-22");
        launch.findViewById(R.id.accept_guarantee_check).performClick();
        // The guarantee screen's submit button reuses the accept_policy_btn id.
        launch.findViewById(R.id.accept_policy_btn).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof DashboardFragment);
        assertEquals("860000000000022", SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
        synchronized (server) {
            // The national id typed into the form ends up in the user's guarantee on the server.
            assertEquals("0012345678", server.user("98 9351234567").getAsJsonObject("guarantee").get("nationalid").getAsString());
        }
    }

    @Test
    public void aUserWithoutANameGivesItBeforeTheDashboard() throws Exception {
        synchronized (server) {
            // Blanks this user's name on the server before logging in, which leads to fill_info
            // and the user info screen below.
            server.user("98 9121234567").addProperty("name", "");
        }
        LaunchActivity launch = devices("09121234567");
        Host.clickText(launch.findViewById(R.id.device_list), "860000000000011");
        assertEquals(Utility.getTrans(R.string.fill_info), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> Host.shown(launch) instanceof UserInfoFragment);
        type(launch, R.id.name_edt, "علی");
        type(launch, R.id.lastname_edt, "رضایی");
        launch.findViewById(R.id.submit_userinfo_btn).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof DashboardFragment);
        assertEquals("860000000000011", SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
        synchronized (server) {
            // The server stores the name as the mr title followed by the first name, a space and
            // the last name.
            assertEquals(Utility.getTrans(R.string.mr) + "علی رضایی", server.user("98 9121234567").get("name").getAsString());
        }
    }

    @Test
    public void onlyTheMasterMayGiveTheGuarantee() throws Exception {
        LaunchActivity launch = devices("09121234567");
        Host.clickText(launch.findViewById(R.id.device_list), "860000000000022");
        // Picking the guarantee device as this user only shows guarantee_need_master, and the
        // device list stays on screen.
        assertEquals(Utility.getTrans(R.string.guarantee_need_master), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.shown(launch) instanceof SelectDeviceFragment);
    }

    @Test
    public void theOptionsListTheDevicesTheServerGives() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen("860000000000011");
        synchronized (server) {
            // Renames the device on the server after login; finding that new name in the list
            // below shows the list is fetched again from the server.
            Host.device("860000000000011").addProperty("name", "پژو مشکی");
        }
        Host.openOptionsTab(launch);
        launch.findViewById(R.id.selectDeviceFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof SelectDeviceFragment && Host.find(launch.findViewById(R.id.device_list), "پژو مشکی") != null);
        Host.clickText(launch.findViewById(R.id.device_list), "پژو مشکی");
        Host.waitFor(() -> Host.shown(launch) instanceof DashboardFragment);
    }
}
