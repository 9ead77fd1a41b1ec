/*
 * Tests the dashboard: the last position and its icons, the one-time tour, refreshing a stale
 * position, the charts, service reminders, and power off and on online, under the agreement and by
 * SMS offline. Tests change the stub server's JSON while holding its lock, then log in or refresh
 * and wait for the views. assertImage compares drawables by constant state, because two loads of
 * the same resource are different objects.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyTourGuide;
import lecho.lib.hellocharts.view.LineChartView;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard and power on/off. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    private static final String IMEI = "860000000000011";

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theDashboardShowsTheLastPositionAndTheTourOnce() throws Exception {
        // Plain loggedIn leaves the tour enabled; the other tests use loggedInTourSeen to skip it.
        LaunchActivity launch = Host.loggedIn(IMEI);
        TextView speed = launch.findViewById(R.id.speed);
        Host.waitFor(() -> speed.getText().toString().equals(Utility.getTrans(R.string.stopped)));
        assertEquals("پژو سفید", ((TextView) launch.findViewById(R.id.device_name)).getText().toString());
        // The battery label uses '/' as the decimal sign: 12.6 V shows as "12/6", and 13.8 later
        // shows as "13/8".
        assertEquals("12/6", ((TextView) launch.findViewById(R.id.batteryTextView)).getText().toString());
        assertTrue(((TextView) launch.findViewById(R.id.time_txt)).getText().toString().startsWith(Utility.getTrans(R.string.car_state_in)));
        assertImage(launch, R.id.gsmlevel, R.drawable.gsm_4);
        assertImage(launch, R.id.gpslevel, R.drawable.gps_5);
        // The geofence flag is checked alongside the others: gsm level 4, gps level 5, overspeed
        // off.
        assertImage(launch, R.id.geofence, R.drawable.geofence_on); // inside the seed's geofence
        assertImage(launch, R.id.overspeed, R.drawable.overspeed_off);
        assertImage(launch, R.id.carImageView, R.drawable.car);
        assertEquals(launch.getString(R.string.oil), ((TextView) launch.findViewById(R.id.serviceNameTextView)).getText().toString());
        // The seed has three service configs; oil is the one named in the header.
        assertEquals(3, ((ListView) launch.findViewById(R.id.service_list)).getAdapter().getCount());

        // the tour on the first show: eight steps, each tooltip tapped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) launch.getWindow().getDecorView();
        for (int title : new int[]{R.string.car_state, R.string.poweroff, R.string.poweron, R.string.voltage,
                R.string.service_reminder, R.string.map, R.string.services, R.string.settings}) {
            // Each tooltip is the topmost child of the decor view; tapping its title text advances
            // to the next step.
            Host.clickText(decor.getChildAt(decor.getChildCount() - 1), Utility.getTrans(title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(MyTourGuide.getInstance(launch, false).isActive());
        // Finishing the tour clears the showtour preference, so it does not start again.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean("showtour", true));
    }

    @Test
    public void theTimeLabelRefreshesAnOldPositionAndTheChartsOpen() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        TextView speed = launch.findViewById(R.id.speed);
        Host.waitFor(() -> speed.getText().length() > 0);
        TrackerServer server = Host.server();
        // The stub server is the lock, so a request is not answered while the position JSON is
        // half changed.
        synchronized (server) {
            JsonObject position = Host.device(IMEI).getAsJsonObject("position");
            position.addProperty("speed", 30);
            position.addProperty("distance", 400);
            position.addProperty("voltage", 13.8);
            position.addProperty("enginestatus", 1);
            position.addProperty("doorstatus", 1);
        }
        // Ages the last update by a minute so tapping the time label fetches lastposition again.
        Cache.lastPositionUpdate -= 60000; // a minute later
        launch.findViewById(R.id.time_txt).performClick();
        Host.waitFor(() -> speed.getText().toString().equals(30 + Utility.getTrans(R.string.kmh)));
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("GET /api/devices/lastposition?imei=" + IMEI)));
        assertEquals("13/8", ((TextView) launch.findViewById(R.id.batteryTextView)).getText().toString());
        // doorstatus 1 switches the car image to the door-light one.
        assertImage(launch, R.id.carImageView, R.drawable.car_door_light_on);

        speed.performClick();
        // Host.dialog finds the open dialog by its title.
        Dialog chart = Host.dialog(Utility.getTrans(R.string.speed_chart));
        assertTrue(((LineChartView) chart.findViewById(R.id.chart)).getLineChartData().getLines().get(0).getValues().size() > 0);
        chart.findViewById(R.id.back_btn).performClick();
        launch.findViewById(R.id.batteryImageView).performClick();
        Host.dialog(Utility.getTrans(R.string.voltage_chart));
    }

    @Test
    public void aServiceKeyWithoutItsOwnNameShowsTheReminderTitle() throws Exception {
        synchronized (Host.server()) {
            JsonArray configs = new JsonArray();
            // A 90-day threshold started 91 days ago, so this reminder is overdue.
            configs.add(JsonParser.parseString("{\"pmkey\":\"sparkplug\",\"timethreshold\":90,\"odometerthreshold\":0,\"starttime\":"
                    + (System.currentTimeMillis() / 1000 - 91 * 86400) + ",\"startodometer\":0}")); // overdue
            // The seed configs go after the new one, which puts sparkplug first.
            configs.addAll(Host.device(IMEI).getAsJsonArray("pmconfigs"));
            Host.device(IMEI).add("pmconfigs", configs);
        }
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        ListView services = launch.findViewById(R.id.service_list);
        Host.waitFor(() -> services.getAdapter() != null && services.getAdapter().getCount() == 4);
        // sparkplug has no string of its own, so the generic reminder title is shown, with a count
        // of 1 overdue.
        assertEquals(Utility.getTrans(R.string.service_reminder), ((TextView) launch.findViewById(R.id.serviceNameTextView)).getText().toString());
        assertEquals("1", ((TextView) launch.findViewById(R.id.serviceCountTextView)).getText().toString());
    }

    @Test
    public void powerOffIsSentToTheServer() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        launch.findViewById(R.id.powerOffImageView).performClick();
        // Confirm, then pick the low-speed power-off option.
        Host.dialog(Utility.getTrans(R.string.poweroff_confirm)).findViewById(R.id.yesbtn).performClick();
        Host.dialog(Utility.getTrans(R.string.select_poweroff)).findViewById(R.id.yesbtn).performClick(); // at low speed
        Host.waitFor(() -> Utility.getTrans(R.string.command_received).equals(ShadowToast.getTextOfLatestToast()));
        // Online, power-off is a POST to commands/add with type=poweroff.
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("POST /api/commands/add?imei=" + IMEI + "&type=poweroff")));
    }

    @Test
    public void aUserWithoutTheAgreementIsShownIt() throws Exception {
        TrackerServer server = Host.server();
        synchronized (server) {
            // needagreement makes power-off show the obligation text before anything is sent.
            server.user("0000198 9121234567").addProperty("needagreement", true);
        }
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        launch.findViewById(R.id.powerOffImageView).performClick();
        Host.dialog(Utility.getTrans(R.string.poweroff_confirm)).findViewById(R.id.yesbtn).performClick();
        // The obligation title embeds Cache.FANAME.
        String title = Utility.getTransWithParams(R.string.poweroff_obligation, Cache.FANAME);
        Host.dialog(title).findViewById(R.id.yesbtn).performClick(); // i agree
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Agreeing opens an SMS composer whose body is the agreement text itself.
        assertEquals(title, sms.getStringExtra("sms_body"));
    }

    @Test
    public void offlinePowerOnGoesBySms() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        // Offline, power-on asks whether to send an SMS instead of calling the server.
        Host.goOffline(launch);

        launch.findViewById(R.id.powerOnImageView).performClick();
        Host.dialog(Utility.getTrans(R.string.poweron_confirm)).findViewById(R.id.yesbtn).performClick();
        Host.dialog(Utility.getTrans(R.string.send_sms_confirm)).findViewById(R.id.yesbtn).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("10008284", sms.getStringExtra("address"));
        // The body is the device serial, a colon and the Persian power-on text, addressed to the
        // service number.
        assertEquals("10000011: وصل برق", sms.getStringExtra("sms_body"));
    }

    private static void assertImage(LaunchActivity launch, int view, int drawable) {
        assertEquals(launch.getDrawable(drawable).getConstantState(), ((ImageView) launch.findViewById(view)).getDrawable().getConstantState());
    }
}
