package ir.ralvitra.ontime.ui.fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J5 and J6: logging in with the code and choosing the device. */
@RunWith(RobolectricTestRunner.class)
public class VerificationFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theCodeLogsInAndTheChosenDeviceShowsOnTheDashboard() throws Exception {
        LaunchActivity launch = Host.loggedIn("860000000000011");
        assertNotNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        assertEquals("0000198 9121234567", SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
        assertEquals("860000000000011", Cache.getDefaultImei());
    }
}
