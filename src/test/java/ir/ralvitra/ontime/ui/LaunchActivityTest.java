/*
 * Tests LaunchActivity on a later start. Stored login values with a key the stub server rejects
 * must end on the phone screen after a key-login request. A theft SMS that starts the app with no
 * stored login must show that same screen.
 */
package ir.ralvitra.ontime.ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;

import static org.junit.Assert.assertTrue;

/** A later start: LaunchActivity logs in with the stored key. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void aKeyTheServerDoesNotKnowLeadsToThePhoneScreen() throws Exception {
        // These preferences mimic an earlier login; the stub server does not know this api_key.
        SharedPreferenceHelper.setSharedPreferenceInt("version", 42);
        SharedPreferenceHelper.setSharedPreferenceString("user_id", "0000198 9121234567");
        SharedPreferenceHelper.setSharedPreferenceString("api_key", "0123456789abcdef0123456789abcdef");
        SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", "860000000000011");
        Host.phoneScreen();
        // The user id's space is URL-encoded as %20 in the query.
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("POST /api/users/clientloginbykey?userid=0000198%209121234567")));
    }

    @Test
    public void aTheftSmsThatStartsTheAppShowsTheFirstScreen() throws Exception {
        // No login is stored here, so the launch ends on the phone screen rather than the alert.
        Host.receiveSms("9810008284", "پژو سفید هشدار سرقت: در باز شد");
        LaunchActivity launch = Host.launchNext();
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
    }
}
