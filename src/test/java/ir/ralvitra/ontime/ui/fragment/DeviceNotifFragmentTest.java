package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J11: the device's alerts and its geofence on the map, from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceNotifFragmentTest {
    static final String IMEI = "860000000000011";
    private JsonObject saved;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        saved = Host.server().state().deepCopy();
    }

    @After
    public void tearDown() throws Exception {
        restoreServer(saved);
    }

    @Test
    public void theMasterChangesAnAlert() throws Exception {
        LaunchActivity launch = loggedIn(IMEI);
        optionsMenu(launch, R.string.alerts);
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceNotifFragment && text(launch, R.id.max_speed_edt).equals("120"));
        assertEquals("11", text(launch, R.id.min_voltage_edt));
        assertTrue(sent("GET /api/devices/notifs?imei=" + IMEI));

        launch.findViewById(R.id.idling_alarm_cbx).performClick();
        launch.findViewById(R.id.save_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.save_alerts_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(device(IMEI).getAsJsonObject("notifs").get("idling").getAsBoolean());
    }

    @Test
    public void aMapTapMovesTheGeofenceAndClearRemovesIt() throws Exception {
        LaunchActivity launch = loggedIn(IMEI);
        optionsMenu(launch, R.string.alerts);
        Host.waitFor(() -> Host.shown(launch) instanceof DeviceNotifFragment);
        GoogleMap map = openGeofence(launch);
        Circle circle = map.getShapes(Circle.class).get(0);
        assertEquals(1500, circle.getRadius(), 0);

        map.performClick(new LatLng(35.7009, 51.3912));
        assertEquals(new LatLng(35.7009, 51.3912), circle.getCenter());
        ShadowDialog.getLatestDialog().findViewById(R.id.geofence_ok).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.save_geofence_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sent("POST /api/geofences/set?geofenceid=1&imei=" + IMEI
                + "&userid=&name=" + Uri.encode(Utility.getTrans(R.string.home)) + "&type=circle&latitude=35.7009&longitude=51.3912&radius=1500&points="));
        assertEquals(35.7009, geofences().get(0).getAsJsonObject().get("latitude").getAsDouble(), 0);

        openGeofence(launch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.geofence_clear).performClick();
        dialog.findViewById(R.id.geofence_ok).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.delete_geofence_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, geofences().size());
    }

    @Test
    public void aPlainMemberIsNotOfferedAlertsNorSettings() throws Exception {
        synchronized (Host.server()) {
            device("860000000000022").addProperty("needguarantee", "false");
        }
        LaunchActivity launch = loggedIn("860000000000022");
        ExpandableListView menu = openMenu(launch);
        assertNotNull(Host.find(menu, Utility.getTrans(R.string.commands)));
        assertNull(Host.find(menu, Utility.getTrans(R.string.alerts)));
        assertNull(Host.find(menu, Utility.getTrans(R.string.configs)));
    }

    private static GoogleMap openGeofence(LaunchActivity launch) {
        launch.findViewById(R.id.geofence_layout).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.map) != null
                && ((MapView) ShadowDialog.getLatestDialog().findViewById(R.id.map)).getMap() != null);
        return ((MapView) ShadowDialog.getLatestDialog().findViewById(R.id.map)).getMap();
    }

    private static String text(LaunchActivity launch, int id) {
        return ((EditText) launch.findViewById(id)).getText().toString();
    }

    private static JsonArray geofences() throws Exception {
        JsonArray mine = new JsonArray();
        for (JsonElement geofence : Host.server().state().getAsJsonArray("geofences"))
            if (geofence.getAsJsonObject().get("imei").getAsString().equals(IMEI))
                mine.add(geofence);
        return mine;
    }

    /** Whether the server received the request (ServiceGenerator adds the user's key at its end). */
    static boolean sent(String request) throws Exception {
        return Host.server().requests().stream().anyMatch(r -> r.equals(request) || r.startsWith(request + "&"));
    }

    /** The device in the server's live state. */
    static JsonObject device(String imei) throws Exception {
        for (JsonElement device : Host.server().state().getAsJsonArray("devices"))
            if (device.getAsJsonObject().get("imei").getAsString().equals(imei))
                return device.getAsJsonObject();
        throw new AssertionError(imei);
    }

    /** Puts the server's state back as it was before a test. */
    static void restoreServer(JsonObject saved) throws Exception {
        synchronized (Host.server()) {
            for (Map.Entry<String, JsonElement> entry : saved.entrySet())
                Host.server().state().add(entry.getKey(), entry.getValue());
        }
    }

    /** Logged in as Host.loggedIn, by a user who has seen the dashboard's tour before (it holds the tabs). */
    static LaunchActivity loggedIn(String imei) throws Exception {
        SharedPreferenceHelper.setSharedPreferenceBoolean("showtour", false);
        return Host.loggedIn(imei);
    }

    /** The options tab with its "more" entry opened. */
    static ExpandableListView openMenu(LaunchActivity launch) {
        launch.findViewById(R.id.optionsTab).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof OptionsFragment);
        ExpandableListView menu = launch.findViewById(R.id.moremenu);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Host.waitFor(() -> Host.find(menu, Utility.getTrans(R.string.log_out)) != null);
        return menu;
    }

    /** Taps the item of the options menu. */
    static void optionsMenu(LaunchActivity launch, int item) {
        ExpandableListView menu = openMenu(launch);
        View row = Host.find(menu, Utility.getTrans(item));
        while (row.getParent() != menu)
            row = (View) row.getParent();
        int position = menu.getPositionForView(row);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
    }
}
