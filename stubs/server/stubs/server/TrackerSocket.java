/*
 * Web socket of the tracking server stand-in (see TrackerServer), on 127.0.0.1 and a free port of
 * its own: what core/SocketController connects to. The handshake must carry ?userid=...&password=...
 * (the user id with "$" for spaces, the api key as password); then "ping" is answered "pong",
 * "track:<imei>" with that device's lastposition frame and "userstatus" with a userstatus frame.
 * Frames are {"<type>":[<object>]}, the form SocketController.parseMessage reads.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

class TrackerSocket extends WebSocketServer {

    private final TrackerServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    TrackerSocket(TrackerServer server) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.server = server;
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    String address() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    List<String> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    static String frame(String type, JsonElement item) {
        JsonArray array = new JsonArray();
        array.add(item);
        JsonObject frame = new JsonObject();
        frame.add(type, array);
        return frame.toString();
    }

    /** Sends the frame to the clients chosen by {user id, tracked imei}. */
    void send(String frame, Predicate<String[]> to) {
        for (WebSocket connection : getConnections()) {
            String[] client = connection.getAttachment();
            if (client != null && connection.isOpen() && to.test(client)) {
                frames.add(frame);
                connection.send(frame);
            }
        }
    }

    private void answer(WebSocket connection, String frame) {
        if (frame != null) {
            frames.add(frame);
            connection.send(frame);
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
        if (user(request.getResourceDescriptor()) == null)
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "INVALID_APIKEY");
        return builder;
    }

    /** The server user id named by the handshake, or null unless the password is that user's api key. */
    private String user(String resource) {
        int mark = resource.indexOf('?');
        Map<String, String> q = TrackerServer.query(mark < 0 ? "" : resource.substring(mark + 1));
        synchronized (server) {
            JsonObject user = server.user(q.get("userid"));
            String key = TrackerServer.str(user, "apikey");
            return user != null && !key.isEmpty() && key.equals(q.get("password")) ? TrackerServer.str(user, "userid") : null;
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        connection.setAttachment(new String[]{user(handshake.getResourceDescriptor()), null});
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        String[] client = connection.getAttachment();
        if (message.equals("ping")) {
            frames.add("pong");
            connection.send("pong");
        }
        else if (message.startsWith("track:")) {
            client[1] = message.substring(6);
            answer(connection, server.lastPosition(client[0], client[1]));
        } else if (message.equals("userstatus"))
            answer(connection, server.userStatus(client[0], client[1]));
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
