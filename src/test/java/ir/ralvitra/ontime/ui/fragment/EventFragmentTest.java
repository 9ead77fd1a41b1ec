/*
 * A single Robolectric test of the events screen: paging from the server, then a live event.
 * Host.addOlder gives the device extra older events and returns the total. The screen first loads
 * 50 events, and scrolling to the bottom fetches the rest with limit 50 and offset 50. A lastevent
 * frame pushed over the socket then adds one event, shows a toast and puts the event first in the
 * list. list and count read the RecyclerView and its adapter's item count.
 */
package ir.ralvitra.ontime.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static ir.ralvitra.ontime.ui.fragment.DeviceNotifFragmentTest.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device's events, a page at a time, and a new one as it happens. */
@RunWith(RobolectricTestRunner.class)
public class EventFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void eventsLoadPageByPageAndANewOneComesLive() throws Exception {
        // total is the device's full event count, including the added alarmBurgularOn event that
        // only appears once the next page is loaded.
        int total = Host.addOlder("events", IMEI, "{'positionid': 1001, 'type': 'alarmBurgularOn', 'attributes': {}}");
        TrackerServer server = Host.server();
        // The frame count before login lets the later wait detect the frames sent after the app
        // connects.
        int frames = server.frames().size();
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.events);
        Host.waitFor(() -> Host.shown(launch) instanceof EventFragment && count(launch) == 50 && list(launch).getChildCount() > 0);
        assertTrue(Host.texts(list(launch)).contains(Utility.getTrans(R.string.tripend)));

        // Scrolling far past the end reaches the bottom of the first 50 rows, which triggers the
        // request for the next page.
        list(launch).scrollBy(0, 100000);
        Host.waitFor(() -> count(launch) == total);
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("GET /api/events/getdevicelazy?imei=" + IMEI)
                && r.contains("&limit=50&offset=50&")));
        list(launch).scrollBy(0, 100000);
        assertTrue(Host.texts(list(launch)).contains(Utility.getTrans(R.string.alarmburgularon)));

        Host.waitFor(() -> server.frames().size() > frames); // the app's socket is open
        long now = System.currentTimeMillis() / 1000;
        // The event is stamped with the current time in seconds, both as event time and server
        // time.
        server.push("{\"lastevent\":[{\"eventid\":20000,\"imei\":\"" + IMEI + "\",\"positionid\":1001,\"type\":\"powerOff\","
                + "\"time\":" + now + ",\"servertime\":" + now + ",\"attributes\":{}}]}");
        Host.waitFor(() -> count(launch) == total + 1);
        assertEquals(Utility.getTrans(R.string.poweroff), ShadowToast.getTextOfLatestToast());
        list(launch).scrollToPosition(0);
        // The pushed event is expected at the top of the list, above the older ones.
        Host.waitFor(() -> Host.texts(list(launch)).get(0).equals(Utility.getTrans(R.string.poweroff)));
    }

    private static RecyclerView list(LaunchActivity launch) {
        return launch.findViewById(R.id.events);
    }

    private static int count(LaunchActivity launch) {
        return list(launch).getAdapter().getItemCount();
    }
}
