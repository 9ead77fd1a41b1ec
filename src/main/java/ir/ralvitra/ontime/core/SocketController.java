/*
 * Keeps one WebSocket connection to the tracking server, opened with the stored user id and API
 * key, and turns incoming JSON frames into updates of local Device, Position and Event records and
 * of the screen. connectWebSocket builds the client. Its onOpen starts a ping timer and subscribes
 * to the default device, onMessage hands every non-pong frame to parseMessage on the UI thread,
 * and onClose clears the client and schedules a reconnect. parseMessage picks one parse method by
 * the frame's top-level key; each method finds its device by IMEI, applies the change and usually
 * saves it. The context stored at connect time is shared by all callbacks and must be a
 * LaunchActivity.
 */
package ir.ralvitra.ontime.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Event;
import ir.ralvitra.ontime.core.model.Message;
import ir.ralvitra.ontime.core.model.PmConfig;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.core.model.Ticket;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.fragment.ChatFragment;
import ir.ralvitra.ontime.ui.fragment.EventFragment;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketController {

    /**
     * Created lazily by the first getInstance call. The constructor is public, so other instances
     * can still be made directly.
     */
    private static SocketController instance;

    /**
     * Set by connectWebSocket and used by the callbacks and parse methods to post to the UI thread
     * and show toasts. The callbacks cast it to LaunchActivity or Activity, so any other Context
     * type would throw there.
     */
    private Context context;
    /**
     * A null value means no client exists. connectWebSocket returns early while this is non-null,
     * and onClose sets it back to null so the next connectWebSocket call can build a fresh client.
     */
    private WebSocketClient webSocketClient;
    private final String TAG = "SocketController";
    /**
     * Milliseconds both before the first ping and between later pings.
     */
    private final int interval = 60000;
    private Timer timer;
    /**
     * True from sending "ping" until "pong" arrives. If a timer tick still finds it true, a whole
     * interval passed with no reply, so the tick cancels the timer and closes the socket, which
     * leads into onClose and its reconnect.
     */
    private boolean pingState = false;

    public SocketController() {
    }

    public static SocketController getInstance() {
        if (instance == null)
            instance = new SocketController();
        return instance;
    }

    /**
     * closeBlocking waits for the close handshake to finish. Its onClose callback then clears the
     * client, the timer and the ping state. Any exception is only printed.
     */
    private void forceClose() {
        try {
            if (webSocketClient != null)
                webSocketClient.closeBlocking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeSocket() {
        forceClose();
    }

    /**
     * When the socket is not open, the message is dropped without error but is still logged.
     */
    public void send(String message) {
        try {
            if (isOpen())
                webSocketClient.send(message);
            Log.e(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOpen() {
        return webSocketClient != null && webSocketClient.isOpen();
    }

    /**
     * Synchronized so two callers cannot both pass the null check and create two clients. Nothing
     * connects when the user id or API key is missing, which lets this be called before sign-in.
     */
    synchronized public void connectWebSocket(Context context) {
        try {
            if (webSocketClient != null) {
                Log.e(TAG, "RECREATE");
                return;
            }

            this.context = context;

            String userID = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
            String apiKey = SharedPreferenceHelper.getSharedPreferenceString("api_key", null);

            if (userID == null || apiKey == null)
                return;

            // Spaces in the user id are replaced before it goes into the query string, so "a b" is
            // sent as "a$b".
            String USERID = userID.replace(" ", "$");
            URI uri = new URI(Cache.SOCKET_ADDRESS + String.format("?userid=%s&password=%s", USERID, apiKey));
            // The URI carries the API key, so only the address is logged
            Log.e(TAG, Cache.SOCKET_ADDRESS);
            // Uses the RFC 6455 draft with no extra headers and a 5000 ms connect timeout.
            webSocketClient = new WebSocketClient(uri,new Draft_6455(), null, 5000) {

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.e(TAG, "webSocket onOpen: " + Cache.SOCKET_ADDRESS);
                    // A new Timer is made on each open because onClose cancels the previous one,
                    // and a cancelled Timer cannot be reused.
                    timer = new Timer();
                    // Trace: the tick at 60 s sends ping and sets the flag. A pong before 120 s
                    // clears it, so the 120 s tick pings again. With no pong by then, the 120 s
                    // tick closes the connection.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (!pingState) {
                                    webSocketClient.send("ping");
                                    pingState = true;
                                    Log.e(TAG, "ping");
                                } else {
                                    timer.cancel();
                                    webSocketClient.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, interval, interval);
                    ((LaunchActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LaunchActivity)context).goOnline();
                        }
                    });
                    // With a default device chosen, asks the server to track it and to report the
                    // user's status. The status reply is handled by parseUserStatusMessage.
                    if (Cache.getDefaultImei() != null) {
                        try {
                            webSocketClient.send("track:" + Cache.getDefaultImei());
                            webSocketClient.send("userstatus");
                            Log.e(TAG, "track:" + Cache.getDefaultImei());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onMessage(final String message) {

                    // Pong only resets the ping flag and stays on the socket thread. Every other
                    // frame is parsed on the UI thread inside a catch, so a malformed frame or a
                    // missing device is printed instead of crashing the app.
                    if (message.equals("pong")) {
                        Log.e(TAG, "pong");
                        pingState = false;
                    } else {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    parseMessage(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onClose(int code, final String reason, boolean remote) {
                    // Resetting here lets the next connection start without a pending ping.
                    pingState = false;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // Clearing the field lifts the guard in connectWebSocket so the delayed
                    // reconnect can build a new client.
                    webSocketClient = null;

                    ((LaunchActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LaunchActivity)context).goOffline();
                            // The Handler is created inside the UI runnable, so it runs on the
                            // main looper. Ten seconds after a close, it reconnects only if
                            // Cache.isInternetAccess is set.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Cache.isInternetAccess)
                                        connectWebSocket(context);
                                }
                            }, 10000);
                        }
                    });
                    Log.e(TAG, "Websocket closed " + reason);
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are only logged here; reconnecting is handled in onClose.
                    Log.e(TAG, "Websocket error " + ex.getMessage());
                }
            };

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);

            sslContext.getSocketFactory();
            // connect starts the handshake in the background and returns at once. The outcome
            // arrives later through onOpen, onClose or onError.
            webSocketClient.connect();
            // Kept as a final local so the watchdog can capture it. The comparison with the field
            // stops an old watchdog from closing a newer client.
            final WebSocketClient client = webSocketClient;

            ((LaunchActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is a watchdog for a connection that never opens. If this client is still
                    // the current one and is not open 20 s after connect(), it is closed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webSocketClient == client && !client.isOpen())
                                forceClose();
                        }
                    }, 20000);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default device uses the cached Cache.defaultDevice object, so screens holding it see the
     * update. Any other IMEI is looked up in the database and takes the first match; with no
     * match, get(0) throws and onMessage's catch drops the frame.
     */
    private void parseLastPositionMessage(JSONObject obj) throws JSONException {
        Device device;

        if (obj.getString("imei").equals(Cache.getDefaultImei())) {
            device = Cache.defaultDevice;
        } else{
            List<Device> devices = Device.find(Device.class, "imei = ?", obj.getString("imei"));
            device = devices.get(0);
        }

        ArrayList<PmConfig> pmConfigs = new ArrayList<>();

        // Each maintenance-config entry becomes one PmConfig. All six fields are required, and a
        // missing one throws JSONException.
        JSONArray jsonPmconfigs = obj.getJSONArray("pmconfigs");
        if (jsonPmconfigs != null) {
            int len = jsonPmconfigs.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonPmconfig = (JSONObject) jsonPmconfigs.get(i);
                pmConfigs.add(new PmConfig(jsonPmconfig.getInt("odometerthreshold"),
                        jsonPmconfig.getInt("timethreshold"),
                        jsonPmconfig.getLong("starttime"),
                        jsonPmconfig.getInt("remtime"),
                        jsonPmconfig.getLong("remodometer"),
                        jsonPmconfig.getString("pmkey")));
            }
        }

        // Speed and distance are read as long and narrowed to int; course and voltage are narrowed
        // to float.
        Position pos = new Position(obj.getLong("positionid"),
                obj.getString("imei"),
                obj.getInt("fixtime"),
                obj.getBoolean("valid"),
                obj.getDouble("latitude"),
                obj.getDouble("longitude"),
                (int) obj.getLong("speed"),
                (int) obj.getLong("distance"),
                (float) obj.getDouble("course"),
                obj.getString("address"),
                (float) obj.getDouble("voltage"),
                obj.getInt("enginestatus"),
                obj.getInt("doorstatus"),
                obj.getInt("gsm"),
                obj.getInt("gps"),
                obj.getBoolean("overspeed"),
                obj.getBoolean("geofence"),
                pmConfigs);

        // The position is saved before it is attached, so the device points to a stored row. The
        // device is saved after that.
        pos.save();
        device.setPositionWithWebSocket(pos);
        device.save();
    }

    /**
     * A new Event is added to the list only for the default device and only while an EventFragment
     * instance exists. The power-state update below applies to any device.
     */
    private void parseLastEventMessage(JSONObject obj) throws JSONException {
        String imei = obj.getString("imei");
        String type = obj.getString("type");
        if (imei.equals(Cache.getDefaultImei())) {
            EventFragment eventFragment = EventFragment.getInstance();
            if (eventFragment != null) {
                Event event = new Event();

                event.setEventid(obj.getLong("eventid"));
                event.setPositionid(obj.getLong("positionid"));
                event.setTime(obj.getLong("servertime"));
                event.setType(type);
                // Attributes are optional. When present, they are turned into plain maps and lists
                // by toMap.
                JSONObject attributes = obj.optJSONObject("attributes");
                if (attributes != null)
                    event.setAttributes(toMap(attributes));

                eventFragment.addNewEvent(event);
            }
        }


        Device device;
        if (imei.equals(Cache.getDefaultImei())) {
            device = Cache.defaultDevice;
        } else{
            List<Device> devices = Device.find(Device.class, "imei = ?", imei);
            device = devices.get(0);
        }


        // "powerOff" sets the power state to true and "powerOn" to false. Any other event type
        // leaves it unchanged.
        if (type.equals("powerOff"))
            device.setPowerStateWithWebSocket(true);
        else if (type.equals("powerOn"))
            device.setPowerStateWithWebSocket(false);
    }

    /**
     * Shows the unread-message toast once: the first count above zero sets Cache.unreadAlert, and
     * later counts are ignored while it stays set. A non-numeric count throws
     * NumberFormatException, which onMessage catches.
     */
    private void parseUnreadCountMessage(String unreadcount) throws JSONException {
        if (!Cache.unreadAlert && Integer.parseInt(unreadcount) > 0) {
            MyToast.makeText(context, "شما "+unreadcount+" پیام جدید دارید!", Toast.LENGTH_LONG).show();
            Cache.unreadAlert = true;
        }
    }

    private void parseProtectionModeMessage(JSONObject obj) throws JSONException {
        String key = obj.getString("key");
        // parseBoolean returns true only for "true", ignoring case. Any other value, such as "1",
        // gives false.
        boolean protectionMode = Boolean.parseBoolean(obj.getString("value"));

        Device device;
        if (key.equals(Cache.getDefaultImei())) {
            device = Cache.defaultDevice;
        } else{
            List<Device> devices = Device.find(Device.class, "imei = ?", key);
            device = devices.get(0);
        }

        device.setProtectionModeWithWebSocket(protectionMode);
        device.save();
    }


    private void parseDeviceNameMessage(JSONObject obj) throws JSONException {
        String key = obj.getString("key");
        String value = obj.getString("value");

        Device device;
        if (key.equals(Cache.getDefaultImei())) {
            device = Cache.defaultDevice;
        } else{
            List<Device> devices = Device.find(Device.class, "imei = ?", key);
            device = devices.get(0);
        }

        device.setNameWithWebSocket(value);
        device.save();
    }

    /**
     * Applies only when the ticket id matches the ticket open in ChatFragment. The stored user id
     * is used as the receiver, and the message becomes that ticket's last message.
     */
    private void parseLastMessage(JSONObject obj) throws JSONException {
        int ticket = obj.getInt("ticketid");

        if (ticket == ChatFragment.ticketId) {
            Ticket t = ChatFragment.currentTicket;
            Message msg = new Message(obj.getString("senderid"),
                    SharedPreferenceHelper.getSharedPreferenceString("user_id", null),
                    obj.getInt("messageid"),
                    obj.getLong("time"),
                    obj.getString("body"),
                    obj.getString("status"));
            msg.setTicket(t);
            t.setLastMessage(msg);
        }
    }

    /**
     * The value is the user id of the device's new master. It is compared with the stored user id,
     * which defaults to "", to decide the "true"/"false" string saved in ismaster.
     */
    private void parseDeviceMasterMessage(JSONObject obj) throws JSONException {
        String key = obj.getString("key");
        String value = obj.getString("value");

        String myid = SharedPreferenceHelper.getSharedPreferenceString("user_id", "");

        Device device;
        if (key.equals(Cache.getDefaultImei())) {
            device = Cache.defaultDevice;
        } else{
            List<Device> devices = Device.find(Device.class, "imei = ?", key);
            device = devices.get(0);
        }

        device.setIsmaster(value.equals(myid) ? "true" : "false");
        device.save();

        // For the default device the user is told whether they gained or lost the master role, and
        // the dashboard is pushed so it reflects the new role.
        if (key.equals(Cache.getDefaultImei())) {
            if (value.equals(myid))
                MyToast.makeText(context, Utility.getTrans(R.string.become_newmaster), Toast.LENGTH_LONG).show();
            else
                MyToast.makeText(context, Utility.getTrans(R.string.become_oldmaster), Toast.LENGTH_LONG).show();

            FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
        }
    }

    /**
     * Deletes the local device record. When it is the default device, the user is signed out: the
     * socket is closed, Cache.exit is set, the stored credentials are removed, and the phone
     * verification screen is shown.
     */
    private void parseRemoveDeviceUserMessage(JSONObject obj) throws JSONException {
        String key = obj.getString("key");
        String value = obj.getString("value");

        Device device;
        if (key.equals(Cache.getDefaultImei())) {
            device = Cache.defaultDevice;
        } else {
            List<Device> devices = Device.find(Device.class, "imei = ?", key);
            device = devices.get(0);
        }

        device.delete();
        if (key.equals(Cache.getDefaultImei())) {
            MyToast.makeText(context, Utility.getTrans(R.string.delete_user), Toast.LENGTH_LONG).show();

            getInstance().closeSocket();
            Cache.exit = true;

            // deleteInstanceId does blocking network I/O, so it runs on its own thread rather than
            // the UI thread this method runs on.
            new Thread (new Runnable() {
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            SharedPreferenceHelper.remove("api_key");
            SharedPreferenceHelper.remove("user_id");
            SharedPreferenceHelper.remove("fcmToken");
            SharedPreferenceHelper.remove("default_device_imei");
            // The API service is recreated after the stored credentials are removed.
            Cache.api = ServiceGenerator.getInstance().createService(API.class, context);
            FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
        }
    }

    /**
     * An empty key is ignored. "user" and "master" set the role, "denied" runs the same
     * delete-and-sign-out sequence as parseRemoveDeviceUserMessage, and any other value changes
     * nothing.
     */
    private void parseUserStatusMessage(JSONObject obj) throws JSONException {
        String key = obj.getString("key");
        String value = obj.getString("value");

        Device device = null;
        if (!key.isEmpty()) {
            if (key.equals(Cache.getDefaultImei())) {
                device = Cache.defaultDevice;
            } else {
                List<Device> devices = Device.find(Device.class, "imei = ?", key);
                device = devices.get(0);
            }
        }
        if (device == null)
            return;

        switch (value) {
            case "user":
            case "master":
                // The role is saved every time. The toast and dashboard refresh happen only for
                // the default device and only when the role actually changed; for example,
                // "master" while ismaster is already "true" only saves.
                boolean wasMaster = device.getIsmaster().equals("true");
                boolean isMaster = value.equals("master");
                device.setIsmaster(String.valueOf(isMaster));
                device.save();

                if (key.equals(Cache.getDefaultImei())) {
                    if (wasMaster != isMaster) {
                        if (isMaster)
                            MyToast.makeText(context, Utility.getTrans(R.string.become_newmaster), Toast.LENGTH_LONG).show();
                        else
                            MyToast.makeText(context, Utility.getTrans(R.string.become_oldmaster), Toast.LENGTH_LONG).show();


                        FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
                    }
                }
                break;

            case "denied":
                device.delete();
                if (key.equals(Cache.getDefaultImei())) {
                    MyToast.makeText(context, Utility.getTrans(R.string.delete_user), Toast.LENGTH_LONG).show();

                    getInstance().closeSocket();
                    Cache.exit = true;

                    new Thread (new Runnable() {
                        public void run() {
                            try {
                                FirebaseInstanceId.getInstance().deleteInstanceId();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    SharedPreferenceHelper.remove("api_key");
                    SharedPreferenceHelper.remove("user_id");
                    SharedPreferenceHelper.remove("fcmToken");
                    SharedPreferenceHelper.remove("default_device_imei");
                    Cache.api = ServiceGenerator.getInstance().createService(API.class, context);
                    FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                }
                break;
        }

    }

    /**
     * Only the first key found, in the order checked below, is handled, and only element 0 of its
     * array is used. Frames with none of these keys are logged and ignored.
     */
    private void parseMessage(String m) throws JSONException {
        Log.i(TAG, m);
        JSONObject obj = new JSONObject(m);
        if (obj.has("lastposition")) {
            JSONArray arr = obj.getJSONArray("lastposition");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseLastPositionMessage(jsonObject);
        } else if (obj.has("devicename")) {
            JSONArray arr = obj.getJSONArray("devicename");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseDeviceNameMessage(jsonObject);
        } else if (obj.has("protectionmode")) {
            JSONArray arr = obj.getJSONArray("protectionmode");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseProtectionModeMessage(jsonObject);
        } else if (obj.has("lastevent")) {
            JSONArray arr = obj.getJSONArray("lastevent");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseLastEventMessage(jsonObject);
        } else if (obj.has("unreadcount")) {
            JSONArray arr = obj.getJSONArray("unreadcount");
            // Unlike the other payloads, the unread count arrives as a string element, not an
            // object.
            String s = (String)arr.get(0);
            parseUnreadCountMessage(s);
        } else if (obj.has("lastmessage")) {
            JSONArray arr = obj.getJSONArray("lastmessage");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseLastMessage(jsonObject);
        } else if (obj.has("devicemaster")) {
            JSONArray arr = obj.getJSONArray("devicemaster");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseDeviceMasterMessage(jsonObject);
        } else if (obj.has("removedeviceuser")) {
            JSONArray arr = obj.getJSONArray("removedeviceuser");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseRemoveDeviceUserMessage(jsonObject);
        } else if (obj.has("userstatus")) {
            JSONArray arr = obj.getJSONArray("userstatus");
            JSONObject jsonObject = (JSONObject) arr.get(0);
            parseUserStatusMessage(jsonObject);
        }
    }

    /**
     * Recursively turns nested JSONObject and JSONArray values into Map and List; strings, numbers
     * and booleans stay as they are. Example: {"a":[1,{"b":2}]} becomes a=[1, {b=2}].
     */
    private Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps the array order and converts nested values with the same rules as toMap.
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
