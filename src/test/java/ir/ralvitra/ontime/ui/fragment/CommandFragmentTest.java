package ir.ralvitra.ontime.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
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
import static org.junit.Assert.assertTrue;

/** J11: the history of the commands sent to the device, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class CommandFragmentTest {
    private JsonObject saved;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        saved = Host.server().state().deepCopy();
    }

    @After
    public void tearDown() throws Exception {
        DeviceNotifFragmentTest.restoreServer(saved);
    }

    @Test
    public void theHistoryLoadsTheNextPageAtItsEnd() throws Exception {
        int total = addOlder("commands", "{'type': 'setdatasendmode', 'attributes': 'med', 'userid': '0000198 9121234567', 'status': 'executed'}");
        LaunchActivity launch = DeviceNotifFragmentTest.loggedIn(IMEI);
        DeviceNotifFragmentTest.optionsMenu(launch, R.string.commands);
        Host.waitFor(() -> Host.shown(launch) instanceof CommandFragment && count(launch) == 50 && list(launch).getChildCount() > 0);
        List<String> shown = Host.texts(list(launch));
        assertTrue(shown.contains(Utility.getTrans(R.string.setminvoltage)));
        assertTrue(shown.contains(11.5 + Utility.getTrans(R.string.volt)));
        assertTrue(shown.contains(120 + Utility.getTrans(R.string.kmh)));

        list(launch).scrollBy(0, 100000);
        Host.waitFor(() -> count(launch) == total);
        assertTrue(Host.server().requests().stream().anyMatch(r -> r.startsWith("GET /api/commands/getdevice?imei=" + IMEI)
                && r.contains("&limit=50&offset=50&")));
        list(launch).scrollBy(0, 100000);
        assertTrue(Host.texts(list(launch)).contains(Utility.getTrans(R.string.optimum)));
    }

    /** Gives the device 60 more commands or events, older than the others; returns how many it has. */
    static int addOlder(String kind, String item) throws Exception {
        synchronized (Host.server()) {
            JsonArray all = Host.server().state().getAsJsonArray(kind);
            long time = System.currentTimeMillis() / 1000 - 10 * 86400;
            for (int i = 0; i < 60; i++) {
                JsonObject added = JsonParser.parseString(item).getAsJsonObject();
                added.addProperty(kind.substring(0, kind.length() - 1) + "id", 10000 + i);
                added.addProperty("imei", IMEI);
                added.addProperty("time", time - i);
                added.addProperty("servertime", time - i);
                all.add(added);
            }
            int count = 0;
            for (JsonElement one : all)
                count += one.getAsJsonObject().get("imei").getAsString().equals(IMEI) ? 1 : 0;
            return count;
        }
    }

    private static RecyclerView list(LaunchActivity launch) {
        return launch.findViewById(R.id.commands_rv);
    }

    private static int count(LaunchActivity launch) {
        return list(launch).getAdapter().getItemCount();
    }
}
