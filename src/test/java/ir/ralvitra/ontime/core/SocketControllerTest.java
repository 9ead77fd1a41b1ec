/*
 * Tests that frames pushed by the stub TrackerServer over the web socket change what a logged-in
 * LaunchActivity shows, stores and does. loggedIn waits until the socket is open and the default
 * device has a position, because each test then pushes frames or reads that position. frame wraps
 * one JSON item in an array under its type key: frame("devicename", x) gives {"devicename":[x]}.
 * Each frame is followed by a waitFor, because the socket delivers it asynchronously.
 */
package ir.ralvitra.ontime.core;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.fragment.ChatFragment;
import ir.ralvitra.ontime.ui.fragment.EventFragment;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The live updates over the web socket. */
@RunWith(RobolectricTestRunner.class)
public class SocketControllerTest {

    private static final String IMEI = "860000000000011";
    /**
     * The current user's id, in the same form the frames use for master and receiver fields.
     */
    private static final String ME = "0000198 9121234567";

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void eachFrameChangesWhatTheAppShowsOrStores() throws Exception {
        LaunchActivity launch = loggedIn();
        TrackerServer server = Host.server();

        // A speed-40 report must reach both the speed label (40 plus the km/h suffix) and the
        // stored Position row for this imei.
        server.report(IMEI, 35.76, 51.42, 40);
        TextView speed = launch.findViewById(R.id.speed);
        Host.waitFor(() -> speed.getText().toString().equals(40 + Utility.getTrans(R.string.kmh)));
        assertEquals(40, Position.find(Position.class, "imei = ?", IMEI).get(0).getSpeed());

        server.push(frame("devicename", "{\"key\":\"" + IMEI + "\",\"value\":\"سمند\"}"));
        Host.waitFor(() -> ((TextView) launch.findViewById(R.id.device_name)).getText().toString().equals("سمند"));
        assertEquals("سمند", stored().getName());

        server.push(frame("protectionmode", "{\"key\":\"" + IMEI + "\",\"value\":\"true\"}"));
        Host.waitFor(() -> Cache.defaultDevice.getPosition().isProtectionmode());

        // Unlike the other frames, unreadcount carries a bare count string, and the toast embeds
        // that count.
        server.push("{\"unreadcount\":[\"2\"]}");
        Host.waitFor(() -> "شما 2 پیام جدید دارید!".equals(ShadowToast.getTextOfLatestToast()));

        // "user" demotes the current user; ismaster is stored as the string "false", not a
        // boolean.
        server.push(frame("userstatus", "{\"key\":\"" + IMEI + "\",\"value\":\"user\"}"));
        Host.waitFor(() -> Utility.getTrans(R.string.become_oldmaster).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("false", stored().getIsmaster());

        server.push(frame("devicemaster", "{\"key\":\"" + IMEI + "\",\"value\":\"" + ME + "\"}"));
        Host.waitFor(() -> Utility.getTrans(R.string.become_newmaster).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("true", stored().getIsmaster());

        // The event frames are pushed only once EventFragment is both created and shown.
        FragmentHelper.getInstance(launch).addToStack(new EventFragment());
        Host.waitFor(() -> EventFragment.getInstance() != null && Host.shown(launch) instanceof EventFragment);
        // Times are Unix seconds; attributes is an empty object here and null in the next frame,
        // so both forms are exercised.
        server.push(frame("lastevent", "{\"eventid\":999,\"imei\":\"" + IMEI + "\",\"positionid\":1001,\"type\":\"powerOff\","
                + "\"time\":" + System.currentTimeMillis() / 1000 + ",\"servertime\":" + System.currentTimeMillis() / 1000 + ",\"attributes\":{}}"));
        Host.waitFor(() -> launch.getString(R.string.poweroff).equals(ShadowToast.getTextOfLatestToast()));
        server.push(frame("lastevent", "{\"eventid\":1000,\"imei\":\"" + IMEI + "\",\"positionid\":1002,\"type\":\"powerOn\","
                + "\"time\":" + System.currentTimeMillis() / 1000 + ",\"servertime\":" + System.currentTimeMillis() / 1000 + ",\"attributes\":null}"));
        Host.waitFor(() -> launch.getString(R.string.poweron).equals(ShadowToast.getTextOfLatestToast()));

        ChatFragment chat = new ChatFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("ticket_id", 1);
        chat.setArguments(arguments);
        FragmentHelper.getInstance(launch).addToStack(chat);
        // ChatFragment exposes the open ticket in the static ticketId, which must match the
        // frame's ticketid of 1.
        Host.waitFor(() -> ChatFragment.ticketId == 1);
        server.push(frame("lastmessage", "{\"messageid\":99,\"ticketid\":1,\"senderid\":\"00001admin\",\"receiverid\":\"" + ME
                + "\",\"time\":" + System.currentTimeMillis() / 1000 + ",\"body\":\"پاسخ تازه\",\"status\":\"unread\"}"));
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.fragmentLayout), "پاسخ تازه") != null);
    }

    @Test
    public void aUserRemovedFromTheDeviceIsLoggedOut() throws Exception {
        LaunchActivity launch = loggedIn();
        // A removedeviceuser frame naming the current user logs out: phone screen, api_key cleared
        // and the local device row deleted.
        Host.server().push(frame("removedeviceuser", "{\"key\":\"" + IMEI + "\",\"value\":\"" + ME + "\"}"));
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
        assertEquals(Utility.getTrans(R.string.delete_user), ShadowToast.getTextOfLatestToast());
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        assertTrue(Device.find(Device.class, "imei = ?", IMEI).isEmpty());
    }

    @Test
    public void theHeartbeatIsAnsweredAndKeepsTheSocketOpen() throws Exception {
        loggedIn();
        TrackerServer server = Host.server();
        // Only frames recorded after this count are searched for the pong.
        int frames = server.frames().size();
        // the app's first ping goes out a minute after the socket opened
        Host.waitFor(() -> server.frames().stream().skip(frames).anyMatch("pong"::equals), 75000);
        assertTrue(SocketController.getInstance().isOpen());
    }

    private static LaunchActivity loggedIn() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(IMEI);
        Host.waitFor(() -> SocketController.getInstance().isOpen() && Cache.defaultDevice.getPosition() != null);
        return launch;
    }

    private static Device stored() {
        // Throws if the device row is gone, so call it only while logged in.
        return Device.find(Device.class, "imei = ?", IMEI).get(0);
    }

    private static String frame(String type, String item) {
        return "{\"" + type + "\":[" + item + "]}";
    }
}
