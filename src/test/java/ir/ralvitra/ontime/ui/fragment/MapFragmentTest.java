/*
 * Robolectric tests of the map tab and the dialogs behind its tabs. openMap logs in, opens the map
 * and waits for the single vehicle marker, and it sets the launch and map fields that the helpers
 * read. showYesterday draws yesterday's route. markers finds markers by title prefix, lastQuery
 * returns the query of the last request to a path, and assertRouteColours compares segment colours
 * with the speeds. server and framesBefore, set in setUp, let a test count only the socket frames
 * sent during that test. The tests cover live positions, history, the events filter, the map type,
 * navigation, the report, SMS getgps results and asking the car for its position offline.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map tab and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private static final String IMEI = "860000000000011";
    private LaunchActivity launch;
    /**
     * Set by openMap, or read straight from the MapView in the SMS test, and used by markers and
     * assertRouteColours.
     */
    private GoogleMap map;

    private TrackerServer server;
    private int framesBefore;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.server();
        // Counted after the reset, so positionFramesSent skips any frames the server sent before
        // this test.
        framesBefore = server.frames().size();
    }

    @Test
    public void theVehicleIsShownAndFollowsItsLivePositions() throws Exception {
        openMap(IMEI);
        Position position = Cache.devicePosition();
        // On opening, both the marker and the camera sit on the cached device position.
        assertEquals(new LatLng(position.getLat(), position.getLon()), map.getShapes(Marker.class).get(0).getPosition());
        assertEquals(new LatLng(position.getLat(), position.getLon()), map.getCameraPosition().target);
        Host.waitFor(() -> ((TextView) launch.findViewById(R.id.address_txt)).length() > 0);
        // The address is fetched for this position's id; the text is only read once it has
        // arrived.
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("GET /api/devices/positionaddress?positionid=" + position.getPositionid() + "&")));
        assertTrue(((TextView) launch.findViewById(R.id.time_txt)).getText().toString().startsWith(Utility.getTrans(R.string.car_state_in)));

        // A live report at 35.77, 51.43 moves the marker, and the camera follows it.
        server.report(IMEI, 35.77, 51.43, 40);
        Host.waitFor(() -> map.getShapes(Marker.class).get(0).getPosition().equals(new LatLng(35.77, 51.43)));
        assertEquals(new LatLng(35.77, 51.43), map.getCameraPosition().target);
    }

    @Test
    public void historyDrawsTheRouteColouredBySpeedWithItsStops() throws Exception {
        openMap(IMEI);
        showYesterday();
        assertRouteColours();
        // Stop markers are those whose title starts with the translated stopped_time label.
        assertFalse(markers(Utility.getTrans(R.string.stopped_time)).isEmpty());
    }

    @Test
    public void historyWithoutPositionsSaysSo() throws Exception {
        openMap(IMEI);
        launch.findViewById(R.id.historyTab).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        // Picking custom and moving both dates back a year leaves a range with no positions: the
        // no_data toast appears and no route is drawn.
        history.findViewById(R.id.custom).performClick();
        pickAYearBack(history.findViewById(R.id.fromDateTextView));
        pickAYearBack(history.findViewById(R.id.toDateTextView));
        history.findViewById(R.id.showhistory).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.getShapes(Polyline.class).isEmpty());
    }

    @Test
    public void eventsStoreTheThresholdsAndMarkOnlyTheChosenEvents() throws Exception {
        openMap(IMEI);
        showYesterday();
        launch.findViewById(R.id.eventsTab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tripCheckBox).performClick();
        ((RangeBar) dialog.findViewById(R.id.rangebar)).setRangePinsByValue(45, 78);
        dialog.findViewById(R.id.submitmap).performClick();
        assertEquals(45, Cache.yellowSpeedThreshold);
        assertEquals(78, Cache.redSpeedThreshold);
        Host.waitFor(() -> !markers(Utility.getTrans(R.string.tripend)).isEmpty());
        // With the imei part removed, the positions query leaves only its time range. The events
        // query must end with that same range.
        String range = lastQuery("devices/positions").replace("imei=" + IMEI, "");
        assertTrue(lastQuery("events/getdevice").endsWith(range));
        // Every marker on the map is a trip start or a trip end, so the events chosen are the only
        // ones marked.
        assertEquals(markers(Utility.getTrans(R.string.tripstart)).size() + markers(Utility.getTrans(R.string.tripend)).size(),
                map.getShapes(Marker.class).size());
        // The route is coloured again against the new 45 and 78 thresholds.
        assertRouteColours();
    }

    @Test
    public void theChosenMapTypeIsStoredAndShown() throws Exception {
        openMap(IMEI);
        launch.findViewById(R.id.mapTypeTab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.satellitemap).performClick();
        dialog.findViewById(R.id.submitmap).performClick();
        assertEquals("satellite", Cache.defaultMap);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void navigationHandsTheVehicleToANavigatorAndShowsTheUser() throws Exception {
        openMap(IMEI);
        Position position = Cache.devicePosition();
        chooseNavigation(R.id.drivingnavigation);
        assertEquals("driving", Cache.navigationType);
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // For driving, the intent holds the vehicle's latitude and longitude and mode=d.
        assertEquals("google.navigation:q=" + position.getLat() + "," + position.getLon() + "&mode=d", intent.getDataString());

        feedLocation(35.70, 51.40);
        // With a navigation mode chosen, the phone's own location is drawn as a marker titled with
        // map_my_location.
        assertEquals(new LatLng(35.70, 51.40), markers(Utility.getTrans(R.string.map_my_location)).get(0).getPosition());

        chooseNavigation(R.id.nonavigation);
        assertEquals("noNavigation", Cache.navigationType);
        feedLocation(35.71, 51.41);
        // After nonavigation is chosen, a new location no longer puts a my-location marker on the
        // map.
        assertTrue(markers(Utility.getTrans(R.string.map_my_location)).isEmpty());

        // with every location provider off, the navigator still gets the vehicle
        shadowOf((LocationManager) launch.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        chooseNavigation(R.id.drivingnavigation);
        // Even with location off, the intent carries the same vehicle coordinates as before.
        assertEquals(intent.getDataString(), shadowOf(launch).getNextStartedActivity().getDataString());
    }

    @Test
    public void theReportShowsTheSummaryOfTheHistoryRange() throws Exception {
        openMap(IMEI);
        showYesterday();
        launch.findViewById(R.id.reportTab).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null);
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
        assertTrue(text, text.startsWith(Utility.getTrans(R.string.distance_gone)));
        // Yesterday's range has a top speed of 83, shown right after the translated max_speed
        // label.
        assertTrue(text, text.contains(Utility.getTrans(R.string.max_speed) + "83"));
    }

    @Test
    public void anSmsGetgpsResultOpensTheMapWithIt() throws Exception {
        launch = Host.loggedInTourSeen(IMEI);
        // the dashboard's own position answers come first: each lastposition frame sent in this test is applied
        Host.waitFor(() -> Cache.devicePosition() != null && positionFramesSent() > 0 && positionFramesApplied() == positionFramesSent());
        // A getgps answer text; the map link in it carries the coordinates the map is expected to
        // show.
        String result = "ID: 10000011\n45 km/h\nCourse: 90\nTime: 1405/09/25 10:20:30\nhttps://maps.google.com/?q=35.7601,51.4201\nPacket: 5000";
        // The SMS comes from the configured SMS number with the 98 country code in front.
        Host.receiveSms("98" + Cache.SMS_NUMBER, result);
        // Host.launchNext returns the activity that handling the SMS started, which opens the map
        // with the result dialog.
        launch = Host.launchNext();
        Host.waitFor(() -> Host.shown(launch) instanceof MapFragment && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null);
        assertEquals(result, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString());
        map = ((MapView) launch.findViewById(R.id.map)).getMap();
        // The marker moves to the coordinates in the SMS link, 35.7601 and 51.4201.
        assertEquals(new LatLng(35.7601, 51.4201), map.getShapes(Marker.class).get(0).getPosition());

        // the answer of a car the phone does not know is still shown
        String unknown = result.replace("10000011", "99999999");
        Host.receiveSms("98" + Cache.SMS_NUMBER, unknown);
        // the app's LaunchActivity is on top: the system gives it the new intent
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(launch);
        // The intent started for the second SMS is delivered to the running activity between a
        // pause and a resume.
        instrumentation.callActivityOnNewIntent(launch, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        instrumentation.callActivityOnResume(launch);
        Host.waitFor(() -> unknown.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString()));
    }

    @Test
    public void offlineTheVehicleTabAsksTheCarForItsPositionBySms() throws Exception {
        openMap(IMEI);
        Host.goOffline(launch);
        launch.findViewById(R.id.vehicleLocationTab).performClick();
        Host.dialog(Utility.getTrans(R.string.send_sms_confirm)).findViewById(R.id.yesbtn).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The SMS body is the car's id, a colon, a space and the fixed request text.
        assertEquals("10000011: دریافت موقعیت", sms.getStringExtra("sms_body"));
    }

    /** The lastposition frames the server sent in this test. */
    private long positionFramesSent() {
        List<String> frames = server.frames();
        // The sublist from framesBefore limits the count to frames the server sent in this test.
        return frames.subList(framesBefore, frames.size()).stream().filter(f -> f.startsWith("{\"lastposition\"")).count();
    }

    /** The lastposition frames the app's socket handled (SocketController logs each frame it parses). */
    private static long positionFramesApplied() {
        // Only INFO entries under the SocketController tag that begin with a lastposition frame
        // are counted.
        return ShadowLog.getLogsForTag("SocketController").stream()
                .filter(log -> log.type == Log.INFO && log.msg.startsWith("{\"lastposition\"")).count();
    }

    private void openMap(String imei) throws Exception {
        launch = Host.loggedInTourSeen(imei);
        launch.findViewById(R.id.mapTab).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof MapFragment && launch.findViewById(R.id.map) != null);
        map = ((MapView) launch.findViewById(R.id.map)).getMap();
        Host.waitFor(() -> map.getShapes(Marker.class).size() == 1); // the vehicle
    }

    /** The user picks yesterday in HistoryDialog and shows the history. */
    private void showYesterday() {
        launch.findViewById(R.id.historyTab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yesterday).performClick();
        dialog.findViewById(R.id.showhistory).performClick();
        Host.waitFor(() -> !map.getShapes(Polyline.class).isEmpty());
    }

    /** The user taps a date label and turns the year back by one in the date picker. */
    private void pickAYearBack(View label) {
        label.performClick();
        // The condition always holds, so this call is used only for what Host.waitFor does before
        // checking, leaving the date picker up by the time it is read.
        Host.waitFor(() -> true);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        // collect walks the views depth first, so the wheels are found in the picker's on-screen
        // order and index 2 is the year.
        NumberPicker year = wheels.get(2); // day, month, year
        year.setValue(year.getValue() - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
    }

    /**
     * Gathers every NumberPicker below the view depth first, without looking inside a picker's own
     * children.
     */
    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker)
            wheels.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), wheels);
    }

    /**
     * The navigation dialog takes a mode by its radio id and stores it on submit, which the tests
     * read back from Cache.navigationType.
     */
    private void chooseNavigation(int id) {
        launch.findViewById(R.id.navigationTab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        dialog.findViewById(R.id.submitmap).performClick();
    }

    private void feedLocation(double latitude, double longitude) {
        // A GPS fix stamped now is fed through the shadow LocationManager; the wait after it lets
        // the app handle the fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) launch.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.waitFor(() -> true);
    }

    private List<Marker> markers(String titleStart) {
        List<Marker> found = new ArrayList<>();
        // Markers without a title are skipped rather than matched.
        for (Marker marker : map.getShapes(Marker.class))
            if (marker.getTitle() != null && marker.getTitle().startsWith(titleStart))
                found.add(marker);
        return found;
    }

    /** The query of the last request to the path. */
    private String lastQuery(String path) throws Exception {
        String query = null;
        // Keeps the last matching request, so it reflects the most recent fetch; null if no
        // request matched.
        for (String request : Host.requests())
            if (request.startsWith("GET /api/" + path + "?"))
                query = request.substring(request.indexOf('?') + 1);
        return query;
    }

    /** Each segment has the colour of the speed at its end against the stored thresholds. */
    private void assertRouteColours() throws Exception {
        // The start and end of the last positions query give the same positions the app drew.
        Matcher range = Pattern.compile("start=(\\d+)&end=(\\d+)").matcher(lastQuery("devices/positions"));
        assertTrue(range.find());
        List<Position> positions = Cache.api.getPositions(IMEI, Long.parseLong(range.group(1)), Long.parseLong(range.group(2)))
                .execute().body().getPositions();
        List<Integer> expected = new ArrayList<>(), drawn = new ArrayList<>();
        // The first position starts the route and has no segment, so each later position sets the
        // colour of the segment ending there. Speeds above red give red, above yellow give yellow,
        // and the rest give green. With thresholds 45 and 78, a speed of 83 is red, 60 is yellow,
        // and 45 is green.
        for (Position position : positions.subList(1, positions.size()))
            expected.add(position.getSpeed() > Cache.redSpeedThreshold ? Color.RED
                    : position.getSpeed() > Cache.yellowSpeedThreshold ? Color.YELLOW : Color.GREEN);
        // Drawn colours are listed in the map's shape order, so the segment count and order must
        // both match the positions.
        for (Polyline line : map.getShapes(Polyline.class))
            drawn.add(line.getColor());
        assertEquals(expected, drawn);
    }
}
