/*
 * Robolectric tests of the alerts screen and its geofence map dialog, both opened from the options
 * menu. Each test changes an alert or the zone and confirms. It then checks the request the app
 * sent and the state the server stored. openGeofence opens the dialog and returns its GoogleMap,
 * so a test can tap the map and read the circle. geofences filters the server's zone list down to
 * this device. Refusals are caused by editing the server's device record just before a save, then
 * counting the repeated requests.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The device's alerts and its geofence on the map, from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceNotifFragmentTest {
    /**
     * The device most tests log in on; the other test classes in this package import it
     * statically.
     */
    static final String IMEI = "860000000000011";

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theMasterChangesAnAlert() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.alerts);
        // The max speed reading "120" marks the form as filled from the server; the check on the
        // GET request confirms where the values came from.
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceNotifFragment && Host.text(launch, R.id.max_speed_edt).equals("120"));
        assertEquals("11", Host.text(launch, R.id.min_voltage_edt));
        assertTrue(Host.sent("GET /api/devices/notifs?imei=" + IMEI));

        // A click toggles the check box, and the stored value is expected to be true afterwards,
        // so the server starts this test with idling off.
        launch.findViewById(R.id.idling_alarm_cbx).performClick();
        launch.findViewById(R.id.save_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.save_alerts_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.device(IMEI).getAsJsonObject("notifs").get("idling").getAsBoolean());
    }

    @Test
    public void aMapTapMovesTheGeofenceAndClearRemovesIt() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.alerts);
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceNotifFragment);
        GoogleMap map = openGeofence(launch);
        Circle circle = map.getShapes(Circle.class).get(0);
        // Before any edit the existing zone is a circle of radius 1500.
        assertEquals(1500, circle.getRadius(), 0);

        // A map tap moves the circle's centre to the tapped point and keeps its radius, as the
        // request below still carries radius=1500.
        map.performClick(new LatLng(35.7009, 51.3912));
        assertEquals(new LatLng(35.7009, 51.3912), circle.getCenter());
        ShadowDialog.getLatestDialog().findViewById(R.id.geofence_ok).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.save_geofence_success).equals(ShadowToast.getTextOfLatestToast()));
        // The saved zone goes out with geofenceid=1, an empty userid, the translated home name,
        // type circle, the tapped coordinates, radius 1500 and an empty points list.
        assertTrue(Host.sent("POST /api/geofences/set?geofenceid=1&imei=" + IMEI
                + "&userid=&name=" + Uri.encode(Utility.getTrans(R.string.home)) + "&type=circle&latitude=35.7009&longitude=51.3912&radius=1500&points="));
        assertEquals(35.7009, geofences().get(0).getAsJsonObject().get("latitude").getAsDouble(), 0);

        // Reopening the dialog, then tapping clear and OK, deletes the zone instead of saving it,
        // leaving the server with no zone for this IMEI.
        openGeofence(launch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.geofence_clear).performClick();
        dialog.findViewById(R.id.geofence_ok).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.delete_geofence_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, geofences().size());
    }

    @Test
    public void alertsTheServerTurnedDownAreSentAgain() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.alerts);
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceNotifFragment && Host.text(launch, R.id.max_speed_edt).equals("120"));
        synchronized (Host.server()) {
            // Setting another master on the server makes it refuse the change, while the app still
            // shows the form.
            Host.device(IMEI).addProperty("master", "0000198 9351234567"); // the server turns the change down
        }
        launch.findViewById(R.id.idling_alarm_cbx).performClick();
        for (int sent = 1; sent <= 2; sent++) {
            launch.findViewById(R.id.save_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
            long expected = sent;
            Host.waitFor(() -> Host.requests().stream().filter(r -> r.startsWith("POST /api/devices/notifs?imei=" + IMEI)).count() == expected);
        }
    }

    @Test
    public void aZoneDrawnAfterClearHasTheSliderRadiusAndIsSentAgainAfterARefusal() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.alerts);
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceNotifFragment);
        // Each round clears the zone, sets the slider to 20 and taps the map. The circle drawn
        // then has radius 2100, not the earlier 1500, so its size follows the slider.
        for (int sent = 1; sent <= 2; sent++) {
            GoogleMap map = openGeofence(launch);
            synchronized (Host.server()) {
                // Giving the device an empty users array makes the server refuse the zone; it is
                // set again before each round.
                Host.device(IMEI).add("users", new JsonArray()); // the server turns the zone down
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.geofence_clear).performClick();
            ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(20);
            map.performClick(new LatLng(35.7009, 51.3912));
            assertEquals(2100, map.getShapes(Circle.class).get(0).getRadius(), 0);
            dialog.findViewById(R.id.geofence_ok).performClick();
            long expected = sent;
            // Only requests carrying radius=2100 are counted. Reaching 1 and then 2 shows that the
            // refused send and the repeat both use the slider radius.
            Host.waitFor(() -> Host.requests().stream().filter(r -> r.startsWith("POST /api/geofences/set?geofenceid=1&imei=" + IMEI)
                    && r.contains("&radius=2100&")).count() == expected);
        }
    }

    @Test
    public void aPlainMemberIsNotOfferedAlertsNorSettings() throws Exception {
        synchronized (Host.server()) {
            // With needguarantee set to "false" on this second device, the user logged in there
            // gets a menu with commands but with neither alerts nor configs.
            Host.device("860000000000022").addProperty("needguarantee", "false");
        }
        LaunchActivity launch = Host.loggedInTourSeen("860000000000022");
        ExpandableListView menu = Host.openOptionsMenu(launch);
        assertNotNull(Host.find(menu, Utility.getTrans(R.string.commands)));
        assertNull(Host.find(menu, Utility.getTrans(R.string.alerts)));
        assertNull(Host.find(menu, Utility.getTrans(R.string.configs)));
    }

    /**
     * The map is returned only once the dialog is showing and its MapView holds a map, so callers
     * never act on a null map.
     */
    private static GoogleMap openGeofence(LaunchActivity launch) {
        launch.findViewById(R.id.geofence_layout).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.map) != null
                && ((MapView) ShadowDialog.getLatestDialog().findViewById(R.id.map)).getMap() != null);
        return ((MapView) ShadowDialog.getLatestDialog().findViewById(R.id.map)).getMap();
    }

    private static JsonArray geofences() throws Exception {
        JsonArray mine = new JsonArray();
        // Reads the server state directly and keeps only this IMEI's zones, so zones on other
        // devices do not change the counts.
        for (JsonElement geofence : Host.server().state().getAsJsonArray("geofences"))
            if (geofence.getAsJsonObject().get("imei").getAsString().equals(IMEI))
                mine.add(geofence);
        return mine;
    }
}
