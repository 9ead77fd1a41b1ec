/*
 * Tests the paged command history. Host.addOlder adds commands of the given JSON shape for the
 * device and returns the new total. The first page holds 50 rows; scrolling to the end requests
 * the next page with offset 50 until the adapter holds the total. The shared IMEI comes from
 * DeviceNotifFragmentTest.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static ir.ralvitra.ontime.ui.fragment.DeviceNotifFragmentTest.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history of the commands sent to the device, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class CommandFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theHistoryLoadsTheNextPageAtItsEnd() throws Exception {
        // The JSON uses single quotes; Host.addOlder is given it in that form.
        int total = Host.addOlder("commands", IMEI, "{'type': 'setdatasendmode', 'attributes': 'med', 'userid': '0000198 9121234567', 'status': 'executed'}");
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.commands);
        // Waits for the fragment, a full first page of 50 and laid-out rows, so the texts below
        // are read from real views.
        Host.waitFor(() -> Host.shown(launch) instanceof CommandFragment && count(launch) == 50 && list(launch).getChildCount() > 0);
        List<String> shown = Host.texts(list(launch));
        assertTrue(shown.contains(Utility.getTrans(R.string.setminvoltage)));
        // Voltage and speed attributes show as a number plus a unit suffix.
        assertTrue(shown.contains(11.5 + Utility.getTrans(R.string.volt)));
        assertTrue(shown.contains(120 + Utility.getTrans(R.string.kmh)));

        // Scrolling far past the end reaches the last row, which triggers the next page.
        list(launch).scrollBy(0, 100000);
        Host.waitFor(() -> count(launch) == total);
        // The second request keeps limit 50 and moves offset to 50.
        assertTrue(Host.requests().stream().anyMatch(r -> r.startsWith("GET /api/commands/getdevice?imei=" + IMEI)
                && r.contains("&limit=50&offset=50&")));
        list(launch).scrollBy(0, 100000);
        // After the second page, the row at the end shows the optimum label.
        assertTrue(Host.texts(list(launch)).contains(Utility.getTrans(R.string.optimum)));
    }

    @Test
    public void aCommandOfATypeWithNoLabelShowsItsType() throws Exception {
        Host.addOlder("commands", IMEI, "{'type': 'protectionoff', 'attributes': '', 'userid': '0000198 9121234567', 'status': 'executed'}");
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.tapOptionsMenu(launch, R.string.commands);
        Host.waitFor(() -> Host.shown(launch) instanceof CommandFragment && count(launch) == 50 && list(launch).getChildCount() > 0);
        list(launch).scrollBy(0, 100000); // its rows at the end are those of the labelled commands, reused
        Host.waitFor(() -> true);
        // Every visible row shows the raw type string, because protectionoff has no label.
        for (int i = 0; i < list(launch).getChildCount(); i++)
            assertEquals("protectionoff", ((TextView) list(launch).getChildAt(i).findViewById(R.id.command_txt)).getText().toString());
    }

    /**
     * Found by id each time, since the list exists only while CommandFragment is shown.
     */
    private static RecyclerView list(LaunchActivity launch) {
        return launch.findViewById(R.id.commands_rv);
    }

    private static int count(LaunchActivity launch) {
        return list(launch).getAdapter().getItemCount();
    }
}
