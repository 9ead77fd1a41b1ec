/*
 * Drives the login screens of LaunchActivity under Robolectric through the Host helper and a
 * TrackerServer: a phone number is entered, the code is typed or arrives by SMS, and the app asks
 * the server for the user's instances. The tests then check what the app stored in shared
 * preferences, Cache and Device records, and which requests reached the server. They also check
 * which fragment is shown after refused codes, a server error, the five-minute timeout, and a
 * choice between two instances. Changes to the server's state are made while holding the server's
 * lock.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with the code and choosing the device. */
@RunWith(RobolectricTestRunner.class)
public class VerificationFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from Host.reset(), because the assertions read preferences, cached
        // devices, toasts and the server's request log, which outlive a single test.
        Host.reset();
    }

    @Test
    public void theCodeLogsInAndTheChosenDeviceShowsOnTheDashboard() throws Exception {
        LaunchActivity launch = Host.loggedIn("860000000000011");
        assertNotNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        // The stored user_id is the instance id joined to the phone: "00001" + "98 9121234567";
        // the second instance below gives "00002" + "98 9121234567" in the same way.
        assertEquals("0000198 9121234567", SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
        // The IMEI given to loggedIn becomes the default device once it is chosen.
        assertEquals("860000000000011", Cache.getDefaultImei());
    }

    @Test
    public void theSmsWithTheCodeLogsIn() throws Exception {
        LaunchActivity launch = Host.codeScreen("09121234567");
        // The SMS comes from the sms_number of the instance data, and it carries the last code the
        // server sent.
        Host.receiveSms("10008284", Host.server().lastSms());
        Host.waitFor(() -> Host.shown(launch) instanceof SelectDeviceFragment);
        // The number typed as 09121234567 reaches the server as "98 9121234567": the leading 0
        // becomes 98, and the space is encoded as %20.
        assertTrue(Host.requests().contains("GET /api/users/instances?userid=98%209121234567&vercode=" + Host.server().lastCode()));
        assertNotNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        assertEquals("ontime", SharedPreferenceHelper.getSharedPreferenceString("enname", null));
        assertEquals(2, Device.listAll(Device.class).size());
        // After login the app also opens its socket, so the test waits for it.
        Host.waitFor(() -> SocketController.getInstance().isOpen());
    }

    @Test
    public void aWrongCodeIsClearedAndAShortOneRefused() throws Exception {
        LaunchActivity launch = Host.codeScreen("09121234567");
        // Three digits are refused with the invalid-code toast.
        Host.enterCode(launch, "123");
        assertEquals(Utility.getTrans(R.string.invalid_vercode), ShadowToast.getTextOfLatestToast());
        // Five digits are sent; the server rejects "00000", the entry fields are emptied and the
        // button is enabled again.
        Host.enterCode(launch, "00000");
        Host.waitFor(() -> launch.findViewById(R.id.send_code_btn).isEnabled());
        assertEquals("", ((TextView) launch.findViewById(R.id.verifyCode0)).getText().toString());
        assertTrue(Host.requests().contains("GET /api/users/instances?userid=98%209121234567&vercode=00000"));
    }

    @Test
    public void aServerErrorLetsTheUserSendTheCodeAgain() throws Exception {
        LaunchActivity launch = Host.codeScreen("09121234567");
        synchronized (Host.server()) {
            Host.server().state().add("instances", new JsonObject()); // its instance table broken, the server answers 500
        }
        // With the instances table broken, even the right code fails, and the button returns to
        // its login text.
        Host.enterCode(launch, Host.server().lastCode());
        Host.waitFor(() -> launch.findViewById(R.id.send_code_btn).isEnabled());
        assertEquals(Utility.getTrans(R.string.login), ((TextView) launch.findViewById(R.id.send_code_btn)).getText().toString());
    }

    @Test
    public void theCodeRunsOutAfterFiveMinutes() throws Exception {
        LaunchActivity launch = Host.codeScreen("09121234567");
        TextView button = launch.findViewById(R.id.send_code_btn);
        String first = button.getText().toString();
        // idleFor advances the main looper's clock, so the countdown runs without real waiting;
        // after one minute the button reads the login text followed by the time left in
        // parentheses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(button.getText().toString().startsWith(Utility.getTrans(R.string.login) + " ("));
        assertNotEquals(first, button.getText().toString());
        // Four more minutes make five in all, and the expired code sends the user back to the
        // phone screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
    }

    @Test
    public void withSeveralInstancesTheUserChoosesOne() throws Exception {
        LaunchActivity launch = instanceScreen();
        // The row is found by the faname given to the second instance in instanceScreen.
        Host.clickText(launch.findViewById(R.id.instance_list), "ردیاب دوم");
        Host.waitFor(() -> Host.shown(launch) instanceof SelectDeviceFragment);
        assertEquals("00002", SharedPreferenceHelper.getSharedPreferenceString("instance", null));
        // Choosing the row stores its instance id, and the user id prefixed with that id.
        assertEquals("0000298 9121234567", SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
    }

    @Test
    public void aLoginTheServerRefusesGoesBackToThePhoneScreen() throws Exception {
        LaunchActivity launch = instanceScreen();
        synchronized (Host.server()) { // the user's account in the second instance is gone
            // With the user gone from the second instance, the login the user chooses is refused.
            Host.server().state().getAsJsonArray("users").remove(Host.server().user("0000298 9121234567"));
        }
        Host.clickText(launch.findViewById(R.id.instance_list), "ردیاب دوم");
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
        assertEquals(Utility.getTrans(R.string.invalid_vercode), ShadowToast.getTextOfLatestToast());
    }

    /** The code entered for a phone that has a user in a second instance too: the user chooses. */
    private static LaunchActivity instanceScreen() throws Exception {
        TrackerServer server = Host.server();
        JsonObject instance = JsonParser.parseString("{\"instanceid\": \"00002\", \"faname\": \"ردیاب دوم\", \"enname\": \"ontime\","
                + " \"sms_number\": \"10008284\", \"contactus\": \"\"}").getAsJsonObject();
        JsonObject user = JsonParser.parseString("{\"userid\": \"0000298 9121234567\", \"phone\": \"98 9121234567\","
                + " \"instanceid\": \"00002\", \"name\": \"علی رضایی\", \"needagreement\": false}").getAsJsonObject();
        synchronized (server) {
            JsonObject first = server.state().getAsJsonArray("instances").get(0).getAsJsonObject();
            // The second instance copies the first one's help and socket addresses, so it reaches
            // the same test server.
            instance.add("help_address", first.get("help_address"));
            instance.add("socket_address", first.get("socket_address"));
            server.state().getAsJsonArray("instances").add(instance);
            server.state().getAsJsonArray("users").add(user);
        }
        LaunchActivity launch = Host.codeScreen("09121234567");
        Host.enterCode(launch, server.lastCode());
        // The list fills after the fragment is shown, so both waits are needed before a row can be
        // clicked.
        Host.waitFor(() -> Host.shown(launch) instanceof SelectInstanceFragment);
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.instance_list), "ردیاب دوم") != null);
        return launch;
    }

}
