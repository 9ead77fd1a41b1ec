/*
 * Robolectric tests of the device settings screen, which is reached from the options menu. Each
 * test starts from a reset Host and opens the screen through configScreen, which waits until the
 * server's values have filled the form. The test then changes the name, saves and confirms in the
 * dialog. One test checks the exact POST query built from every field, and the name the server
 * then stores. The other makes the server refuse the save and checks that a second save sends the
 * request again.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static ir.ralvitra.ontime.ui.fragment.DeviceNotifFragmentTest.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device's settings from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigFragmentTest {

    /**
     * Resetting before each test keeps server edits made by one test, such as a changed master,
     * out of the next.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theMasterRenamesTheCar() throws Exception {
        LaunchActivity launch = configScreen();
        assertEquals("12ب345-11", Host.text(launch, R.id.plate_edit));
        assertEquals("+98", Host.text(launch, R.id.phone_country_code));
        assertEquals("9191111111", Host.text(launch, R.id.phone_number_edt));
        assertEquals("پژو", ((Spinner) launch.findViewById(R.id.brand_spinner)).getSelectedItem());
        assertEquals("206", ((Spinner) launch.findViewById(R.id.type_spinner)).getSelectedItem());
        assertEquals("سفید", ((Spinner) launch.findViewById(R.id.color_spinner)).getSelectedItem());

        ((EditText) launch.findViewById(R.id.name_edt)).setText("پژو علی");
        launch.findViewById(R.id.save_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        // The success toast marks the end of the save round trip, so the request log and the
        // server's record are only read after it appears.
        Host.waitFor(() -> Utility.getTrans(R.string.save_configs_success).equals(ShadowToast.getTextOfLatestToast()));
        // The phone is sent as the country code without its plus sign, an encoded space, then the
        // number: "+98" and "9191111111" become "98%209191111111". The email is empty and
        // datasendmode is "max".
        assertTrue(Host.sent("POST /api/devices/config?imei=" + IMEI + "&name=" + Uri.encode("پژو علی")
                + "&brand=" + Uri.encode("پژو") + "&type=206&color=" + Uri.encode("سفید")
                + "&email=&phonenumber=98%209191111111&plateid=" + Uri.encode("12ب345-11") + "&datasendmode=max"));
        assertEquals("پژو علی", Host.device(IMEI).get("name").getAsString());
    }

    @Test
    public void aSaveTheServerTurnedDownIsSentAgain() throws Exception {
        LaunchActivity launch = configScreen();
        synchronized (Host.server()) {
            // The device record is edited while holding the server object's monitor, the same
            // object that later tests lock before changing server state.
            Host.device(IMEI).addProperty("master", "0000198 9351234567"); // the server turns the save down
        }
        ((EditText) launch.findViewById(R.id.name_edt)).setText("پژو علی");
        // The request count must reach 1 and then 2, which shows a refused save still lets the
        // next tap send again. The loop value is copied into the effectively final expected so
        // that the lambda can capture it.
        for (int sent = 1; sent <= 2; sent++) {
            launch.findViewById(R.id.save_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
            long expected = sent;
            Host.waitFor(() -> Host.requests().stream().filter(r -> r.startsWith("POST /api/devices/config?imei=" + IMEI)).count() == expected);
        }
    }

    /** The master opens the device settings, filled from the server. */
    private static LaunchActivity configScreen() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.configs);
        // Both the name text and a selected type are required, so the tests never read or edit a
        // form that is only partly filled.
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceConfigFragment && Host.text(launch, R.id.name_edt).equals("پژو سفید")
                && ((Spinner) launch.findViewById(R.id.type_spinner)).getSelectedItem() != null);
        return launch;
    }
}
