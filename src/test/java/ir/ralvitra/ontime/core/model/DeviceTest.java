/*
 * Tests that Device reports each web-socket setter to its OnDeviceUpdate listener in call order,
 * and that saving a second Position with the same imei reuses the first row's id instead of adding
 * a row.
 */
package ir.ralvitra.ontime.core.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A device tells its screen of changes; a position keeps one row per imei. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void theListenerHearsEachChange() {
        List<Object> heard = new ArrayList<>();
        Device device = new Device();
        device.setDeviceUpdateListener(new Device.OnDeviceUpdate() {
            public void onDeviceNameUpdate(String name) { heard.add(name); }
            public void onPowerStateUpdate(Boolean powerState) { heard.add(powerState); }
            public void onPositionUpdate(Position position) { heard.add(position); }
            // Protection mode is recorded with a prefix so it can be told apart from the power
            // state's bare Boolean.
            public void onProtectionModeUpdate(Boolean mode) { heard.add("protection " + mode); }
        });
        Position position = new Position();
        device.setNameWithWebSocket("پژو");
        device.setPowerStateWithWebSocket(true);
        device.setPositionWithWebSocket(position);
        device.setProtectionModeWithWebSocket(true);
        assertEquals(List.of("پژو", true, position, "protection true"), heard);
        // Setting protection mode also sets the flag on the position given to the device just
        // before.
        assertEquals(true, position.isProtectionmode());
    }

    @Test
    public void aPositionReusesTheRowOfItsImei() {
        Position first = new Position();
        first.setImei("860000000000011");
        first.save();
        Position second = new Position();
        second.setImei("860000000000011");
        second.setGsm(3);
        // The second save with the same imei takes over the first row; it does not insert another.
        second.save();
        assertEquals(first.getId(), second.getId());
        assertEquals(1, Position.count(Position.class));
    }
}
