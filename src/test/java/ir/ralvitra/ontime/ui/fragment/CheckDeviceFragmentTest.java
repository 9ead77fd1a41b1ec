/*
 * Tests device registration from the phone screen. setUp opens CheckDeviceFragment, and register
 * fills the serial, the device's phone and the master's number, then taps the request button. A
 * valid serial ends on the phone screen with the device saved on the stub server. A wrong-length
 * serial only toasts and sends no init request.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static org.junit.Assert.assertEquals;

/** Registering a new device. */
@RunWith(RobolectricTestRunner.class)
public class CheckDeviceFragmentTest {
    private LaunchActivity launch;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        launch = Host.phoneScreen();
        launch.findViewById(R.id.check_device_fragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof CheckDeviceFragment);
    }

    private void register(String serial) {
        ((EditText) launch.findViewById(R.id.input_imei)).setText(serial);
        ((EditText) launch.findViewById(R.id.input_phone)).setText("09190000033");
        ((EditText) launch.findViewById(R.id.input_master)).setText("09121234567");
        launch.findViewById(R.id.req_code_btn).performClick();
    }

    @Test
    public void theSerialAndNumbersRegisterTheDevice() throws Exception {
        // Serial 10000033 registers the server device with imei 860000000000033.
        register("10000033");
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
        assertEquals(Utility.getTrans(R.string.init_success), ShadowToast.getTextOfLatestToast());
        JsonObject device = Host.device("860000000000033");
        // The master is stored as a user id and the device phone as "98 9190000033", both
        // normalized from the local form.
        assertEquals("0000198 9121234567", device.get("master").getAsString());
        assertEquals("98 9190000033", device.get("phonenumber").getAsString());
    }

    @Test
    public void aSerialOfTheWrongLengthIsRefused() throws Exception {
        long sent = sent();
        // Nine digits instead of eight.
        register("100000331");
        // A condition that is at once true just lets pending work run once before the toast is
        // read.
        Host.waitFor(() -> true);
        assertEquals(Utility.getTrans(R.string.invalid_serial), ShadowToast.getTextOfLatestToast());
        // The count of init requests is unchanged, so the refusal happens before any network call.
        assertEquals(sent, sent());
    }

    private static long sent() throws Exception {
        // Counts every logged request whose line contains devices/init.
        return Host.requests().stream().filter(r -> r.contains("devices/init")).count();
    }
}
