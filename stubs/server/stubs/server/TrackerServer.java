/*
 * Stand-in for the company's tracking server (the one that commands the GPS devices in the cars),
 * which can't be had here. Test classpath only; never packed into the app. On 127.0.0.1 it serves:
 * - HTTP under /api/ for every call of core/API.java, with the query parameters the app sends and
 *   the userid/apikey that core/ServiceGenerator attaches; answers in the shapes core/model reads:
 *   200 with a body, 204 for writes that answer Empty, 400 with the message both as the status text
 *   and as {"message": ...} (INVALID_APIKEY, NEED_AGREEMENT, INVALID_VERCODE, ...);
 * - a small help and FAQ page at the instance's help_address;
 * - the web socket of core/SocketController at the instance's socket_address (TrackerSocket).
 * It also stands in for the GPS devices: a command is carried out at once, and report() feeds a
 * new position. State is kept in memory, loaded at start from stubs/server/data.json (or the file
 * named by -Dontime.data); times in that file below 10^9 are seconds relative to the start.
 * users/verify prints the 5-digit code as the SMS the user would get.
 * Start: TrackerServer.main [port] (8080 by default), or TrackerServer.start(0) from a test.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TrackerServer {

    private static final Set<String> TIME_KEYS = Set.of("time", "servertime", "fixtime", "starttime", "lastupdate", "planexpirationtime");
    private static final Set<String> OPEN_CALLS = Set.of("POST users/verify", "GET users/instances",
            "POST users/clientloginbycode", "POST users/clientloginbykey", "POST devices/init", "GET client/setting");

    final JsonObject db;
    private final long started = now();
    private final ServerSocket http;
    private final TrackerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tracker-http");
        t.setDaemon(true);
        return t;
    });
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> codes = new HashMap<>();
    private final JsonArray history = new JsonArray();
    private final JsonArray stops = new JsonArray();
    private final Random random = new Random();
    private volatile String lastCode, lastSms;

    /** A request the server turns down: answered 400 with this message. */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private TrackerServer(int port) throws Exception {
        db = JsonParser.parseString(Files.readString(Path.of(System.getProperty("ontime.data", "stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        relativeTimes(db);
        http = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket = new TrackerSocket(this);
        for (JsonObject instance : list("instances")) {
            instance.addProperty("help_address", "http://127.0.0.1:" + port() + "/");
            instance.addProperty("socket_address", socket.address());
        }
        for (JsonObject device : list("devices"))
            makeHistory(device);
        Thread accept = new Thread(this::accept, "tracker-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts on port (0: a free one) and the web socket on a free port of its own. */
    public static TrackerServer start(int port) throws Exception {
        return new TrackerServer(port);
    }

    public static void main(String[] args) throws Exception {
        TrackerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tracking server stand-in: " + server.apiAddress() + "  web socket: " + server.socket.address());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getLocalPort();
    }

    public String apiAddress() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public String socketAddress() {
        return socket.address();
    }

    public void stop() {
        try {
            http.close();
            socket.stop(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pool.shutdownNow();
    }

    /** The last verification code users/verify made. */
    public String lastCode() {
        return lastCode;
    }

    /** The text of the last verification SMS, as the phone receives it from the instance's sms_number. */
    public String lastSms() {
        return lastSms;
    }

    /** Every request received, in order, as "METHOD /path?query" (query as sent, still encoded). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Every web socket frame sent to the app, in order. */
    public List<String> frames() {
        return socket.frames();
    }

    /** Sends a frame to every connected client. */
    public void push(String frame) {
        socket.send(frame, c -> true);
    }

    /** The live state (instances, settings, users, devices, ...); lock the server while changing it. */
    public JsonObject state() {
        return db;
    }

    /** The device reports a new position: stored, and sent to the clients that track it. */
    public synchronized void report(String imei, double latitude, double longitude, int speed) {
        JsonObject device = find("devices", "imei", imei);
        JsonObject position = device.getAsJsonObject("position");
        int distance = (int) meters(num(position, "latitude"), num(position, "longitude"), latitude, longitude);
        position.addProperty("positionid", (long) num(position, "positionid") + 1);
        position.addProperty("fixtime", now());
        position.addProperty("latitude", latitude);
        position.addProperty("longitude", longitude);
        position.addProperty("speed", speed);
        position.addProperty("distance", distance);
        position.addProperty("enginestatus", speed > 0 ? 1 : (int) num(position, "enginestatus"));
        device.addProperty("odometer", (long) num(device, "odometer") + distance);
        socket.send(TrackerSocket.frame("lastposition", position(device, null)), c -> imei.equals(c[1]));
    }

    // ---- HTTP ----

    private void accept() {
        while (!http.isClosed()) {
            try {
                Socket connection = http.accept();
                pool.execute(() -> exchange(connection));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void exchange(Socket connection) {
        try (connection) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] line = readLine(in).split(" ");
            int length = 0;
            for (String header; !(header = readLine(in)).isEmpty(); )
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            in.readNBytes(length);
            requests.add(line[0] + " " + line[1]);
            Object[] reply;
            try {
                reply = route(line[0], line[1]);
            } catch (Refused refused) {
                reply = new Object[]{400, refused.getMessage(), obj("message", refused.getMessage())};
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Object[]{500, "Internal Server Error", ""};
            }
            int code = (Integer) reply[0];
            byte[] body = code == 204 ? new byte[0] : reply[2].toString().getBytes(StandardCharsets.UTF_8);
            String type = reply[2] instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + code + " " + reply[1] + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("closed");
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> query(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, "OK", body};
    }

    private static Object[] done() {
        return new Object[]{204, "No Content", ""};
    }

    private synchronized Object[] route(String method, String target) {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> q = query(mark < 0 ? "" : target.substring(mark + 1));
        if (!path.startsWith("/api/"))
            return page(path);
        String call = method + " " + path.substring(5);
        if (OPEN_CALLS.contains(call))
            return open(call, q);
        JsonObject me = find("users", "apikey", q.get("apikey"));
        if (me == null || q.get("apikey").isEmpty())
            throw new Refused("INVALID_APIKEY");
        String myId = str(me, "userid");
        long now = now();
        switch (call) {
            case "GET users/getdevices":
                if (user(q.get("userid")) != me)
                    throw new Refused("ACCESS_DENIED");
                return ok(verify(me));
            case "GET devices/lastposition":
                return ok(position(device(q, me, false), me));
            case "GET guarantees/userinfo": {
                JsonObject user = user(q.get("userid"));
                if (user != me)
                    throw new Refused("ACCESS_DENIED");
                return ok(me.has("guarantee") ? me.get("guarantee") : new JsonObject());
            }
            case "POST guarantees/add": {
                JsonObject device = device(q, me, true);
                JsonObject guarantee = new JsonObject();
                for (String key : List.of("name", "lastname", "gender", "nationalid", "email"))
                    guarantee.addProperty(key, q.getOrDefault(key, ""));
                me.add("guarantee", guarantee);
                if (str(me, "name").isEmpty())
                    me.addProperty("name", q.getOrDefault("name", "") + " " + q.getOrDefault("lastname", ""));
                device.addProperty("needguarantee", "false");
                vehicle(device, q);
                device.addProperty("plateid", q.getOrDefault("plateid", str(device, "plateid")));
                return done();
            }
            case "POST guarantees/update": {
                JsonObject device = device(q, me, true);
                JsonObject guarantee = me.has("guarantee") ? me.getAsJsonObject("guarantee") : new JsonObject();
                guarantee.addProperty("email", q.getOrDefault("email", str(guarantee, "email")));
                me.add("guarantee", guarantee);
                vehicle(device, q);
                return done();
            }
            case "POST insurances/add": {
                JsonObject insurance = new JsonObject();
                for (String key : List.of("firstname", "lastname", "nationalcode", "address"))
                    insurance.addProperty(key, q.getOrDefault(key, ""));
                device(q, me, true).add("insurance", insurance);
                return done();
            }
            case "GET devices/config":
                return ok(wrap("config", config(device(q, me, false))));
            case "POST devices/config": {
                JsonObject device = device(q, me, true);
                String name = str(device, "name"), mode = str(device, "datasendmode");
                for (String key : List.of("name", "brand", "type", "color", "email", "phonenumber", "plateid", "datasendmode"))
                    if (q.containsKey(key))
                        device.addProperty(key, q.get(key));
                if (!name.equals(str(device, "name")))
                    socket.send(TrackerSocket.frame("devicename", keyValue(str(device, "imei"), str(device, "name"))), member(device));
                if (!mode.equals(str(device, "datasendmode")))
                    command(device, me, "setdatasendmode", str(device, "datasendmode"));
                return done();
            }
            case "POST devices/protection": {
                JsonObject device = device(q, me, false);
                device.addProperty("protectionmode", Boolean.parseBoolean(q.get("protectionmode")));
                socket.send(TrackerSocket.frame("protectionmode", keyValue(str(device, "imei"),
                        String.valueOf(bool(device, "protectionmode")))), member(device));
                return done();
            }
            case "GET devices/notifs":
                return ok(wrap("notifs", device(q, me, false).get("notifs")));
            case "POST devices/notifs": {
                JsonObject device = device(q, me, true);
                JsonObject notifs = device.getAsJsonObject("notifs");
                String maxspeed = str(notifs, "maxspeed"), minvoltage = str(notifs, "minvoltage");
                for (String key : new ArrayList<>(notifs.keySet()))
                    if (q.containsKey(key))
                        notifs.add(key, key.equals("maxspeed") || key.equals("minvoltage")
                                ? new JsonPrimitive(Double.parseDouble(q.get(key))) : new JsonPrimitive(Boolean.parseBoolean(q.get(key))));
                if (num(notifs, "maxspeed") != Double.parseDouble(maxspeed))
                    command(device, me, "setmaxspeed", String.valueOf((long) num(notifs, "maxspeed")));
                if (num(notifs, "minvoltage") != Double.parseDouble(minvoltage))
                    command(device, me, "setminvoltage", String.valueOf((long) num(notifs, "minvoltage")));
                return done();
            }
            case "GET devices/positions": {
                JsonObject device = device(q, me, false);
                long start = seconds(q.get("start")), end = seconds(q.get("end"));
                Predicate<JsonObject> inRange = o -> str(o, "imei").equals(str(device, "imei"))
                        && num(o, "fixtime") >= start && num(o, "fixtime") <= end;
                return ok(obj("positions", array(objects(history).filter(inRange)), "stops", array(objects(stops).filter(o ->
                        str(o, "imei").equals(str(device, "imei")) && num(o, "starttime") >= start && num(o, "starttime") <= end))));
            }
            case "GET devices/dailyspeed":
            case "GET devices/dailyvoltage": {
                JsonObject device = device(q, me, false);
                String field = call.endsWith("speed") ? "speed" : "voltage";
                JsonArray values = new JsonArray();
                objects(history).filter(o -> str(o, "imei").equals(str(device, "imei")) && num(o, "fixtime") > now - 86400)
                        .forEach(o -> values.add(keyValue(str(o, "fixtime"), str(o, field))));
                return ok(values);
            }
            case "GET devices/positionaddress": {
                JsonObject position = objects(history).filter(o -> str(o, "positionid").equals(q.get("positionid"))).findFirst()
                        .orElseGet(() -> list("devices").stream().map(d -> position(d, null))
                                .filter(o -> str(o, "positionid").equals(q.get("positionid"))).findFirst().orElse(null));
                if (position == null)
                    throw new Refused("INVALID_POSITION");
                return ok(obj("positionid", (long) num(position, "positionid"), "address", address(position)));
            }
            case "GET reports/summary": {
                JsonObject device = device(q, me, false);
                return ok(summary(device, seconds(q.get("starttime")), seconds(q.get("endtime"))));
            }
            case "GET reports/stops": {
                JsonObject device = device(q, me, false);
                long start = seconds(q.get("starttime")), end = seconds(q.get("endtime"));
                long min = integer(q, "minduration"), max = integer(q, "maxduration");
                String order = "duration".equals(q.get("orderby")) ? "stoppedduration" : "starttime";
                Comparator<JsonObject> by = Comparator.comparingDouble(o -> num(o, order));
                List<JsonObject> found = objects(stops).filter(o -> str(o, "imei").equals(str(device, "imei"))
                                && num(o, "starttime") >= start && num(o, "starttime") <= end && !bool(q, "onlyengineon")
                                && num(o, "stoppedduration") >= min && (max <= 0 || num(o, "stoppedduration") <= max))
                        .sorted("desc".equalsIgnoreCase(q.get("ordertype")) ? by.reversed() : by).collect(Collectors.toList());
                return ok(obj("stops", bool(q, "onlysummary") ? new JsonArray() : page(found, q), "stopscount", found.size()));
            }
            case "POST commands/add": {
                JsonObject device = device(q, me, false);
                needAgreement(me, q.get("type"));
                command(device, me, q.get("type"), q.getOrDefault("attributes", ""));
                return done();
            }
            case "GET commands/checkpowercommand": {
                JsonObject device = device(q, me, false);
                String type = q.getOrDefault("type", "");
                needAgreement(me, type);
                return ok(objects(db.getAsJsonArray("commands")).anyMatch(c -> str(c, "imei").equals(str(device, "imei"))
                        && str(c, "type").endsWith(type) && num(c, "time") > now - 600));
            }
            case "GET commands/getdevice":
            case "GET events/getdevicelazy": {
                JsonObject device = device(q, me, false);
                long end = integer(q, "endtime");
                String kind = call.startsWith("GET commands") ? "command" : "event";
                return ok(page(objects(db.getAsJsonArray(kind + "s"))
                        .filter(o -> str(o, "imei").equals(str(device, "imei")) && num(o, "time") <= end)
                        .sorted(Comparator.comparingDouble((JsonObject o) -> num(o, "time")).thenComparingDouble(o -> num(o, kind + "id")).reversed())
                        .collect(Collectors.toList()), q));
            }
            case "GET events/getdevice": {
                JsonObject device = device(q, me, false);
                long start = seconds(q.get("start")), end = seconds(q.get("end"));
                return ok(array(objects(db.getAsJsonArray("events")).filter(o -> str(o, "imei").equals(str(device, "imei"))
                        && num(o, "time") >= start && num(o, "time") <= end).sorted(Comparator.comparingDouble(o -> num(o, "time")))));
            }
            case "GET users/group": {
                JsonObject device = device(q, me, false);
                JsonArray users = new JsonArray();
                for (JsonElement id : device.getAsJsonArray("users")) {
                    users.add(obj("userid", id.getAsString(), "name", str(find("users", "userid", id.getAsString()), "name"),
                            "ismaster", id.getAsString().equals(str(device, "master"))));
                }
                return ok(wrap("users", users));
            }
            case "POST users/addtogroup": {
                JsonObject device = device(q, me, true);
                JsonObject user = userFor(q.get("userid"), str(device, "instanceid"));
                if (has(device.getAsJsonArray("users"), str(user, "userid")))
                    throw new Refused("USER_EXISTS");
                device.getAsJsonArray("users").add(str(user, "userid"));
                return ok(new JsonObject());
            }
            case "POST users/deletefromgroup": {
                JsonObject device = device(q, me, false);
                JsonObject user = user(q.get("userid"));
                if (user == null || !has(device.getAsJsonArray("users"), str(user, "userid")))
                    throw new Refused("INVALID_USERID");
                if (user != me && !myId.equals(str(device, "master")))
                    throw new Refused("NEED_MASTER_ACCESS");
                if (str(user, "userid").equals(str(device, "master")))
                    throw new Refused("MASTER_CANNOT_LEAVE");
                device.getAsJsonArray("users").remove(new JsonPrimitive(str(user, "userid")));
                // The caller learns of its own change from the answer; the frames tell the other clients.
                socket.send(TrackerSocket.frame("removedeviceuser", keyValue(str(device, "imei"), str(user, "userid"))),
                        c -> str(user, "userid").equals(c[0]) && user != me);
                return done();
            }
            case "POST users/setmaster": {
                JsonObject device = device(q, me, true);
                JsonObject user = user(q.get("userid"));
                if (user == null || !has(device.getAsJsonArray("users"), str(user, "userid")))
                    throw new Refused("INVALID_USERID");
                String master = str(user, "userid");
                Predicate<String[]> members = member(device).and(c -> !myId.equals(c[0])); // not the caller, as above
                device.addProperty("master", master);
                socket.send(TrackerSocket.frame("devicemaster", keyValue(str(device, "imei"), master)), members);
                if (bool(q, "emptygroup"))
                    for (JsonElement id : device.getAsJsonArray("users").deepCopy())
                        if (!id.getAsString().equals(master)) {
                            device.getAsJsonArray("users").remove(id);
                            socket.send(TrackerSocket.frame("removedeviceuser", keyValue(str(device, "imei"), id.getAsString())),
                                    c -> id.getAsString().equals(c[0]) && !myId.equals(c[0]));
                        }
                return done();
            }
            case "POST users/update": {
                JsonObject user = user(q.get("userid"));
                if (user != me)
                    throw new Refused("ACCESS_DENIED");
                if (q.containsKey("name"))
                    me.addProperty("name", q.get("name"));
                if (q.containsKey("attributes")) {
                    JsonObject attributes = me.has("attributes") ? me.getAsJsonObject("attributes") : new JsonObject();
                    JsonParser.parseString(q.get("attributes")).getAsJsonObject().entrySet()
                            .forEach(e -> attributes.add(e.getKey(), e.getValue()));
                    me.add("attributes", attributes);
                }
                return done();
            }
            case "POST geofences/set": {
                JsonObject device = device(q, me, false);
                JsonObject geofence = find("geofences", "geofenceid", q.get("geofenceid"));
                if (geofence == null) {
                    geofence = obj("geofenceid", nextId("geofences", "geofenceid"));
                    db.getAsJsonArray("geofences").add(geofence);
                    command(device, me, "setgeofence", "1");
                }
                geofence.addProperty("imei", str(device, "imei"));
                geofence.addProperty("userid", myId);
                geofence.addProperty("name", q.getOrDefault("name", ""));
                geofence.addProperty("type", q.getOrDefault("type", "circle"));
                geofence.addProperty("latitude", Double.parseDouble(q.get("latitude")));
                geofence.addProperty("longitude", Double.parseDouble(q.get("longitude")));
                geofence.addProperty("radius", integer(q, "radius"));
                geofence.addProperty("points", q.getOrDefault("points", ""));
                command(device, me, "setgeofenceradius", q.get("radius"));
                return ok(geofence);
            }
            case "POST geofences/delete": {
                JsonObject geofence = find("geofences", "geofenceid", q.get("geofenceid"));
                if (geofence == null)
                    throw new Refused("INVALID_GEOFENCE");
                q.put("imei", str(geofence, "imei"));
                JsonObject device = device(q, me, false);
                db.getAsJsonArray("geofences").remove(geofence);
                command(device, me, "setgeofence", "0");
                return done();
            }
            case "GET geofences/get": {
                JsonObject device = device(q, me, false);
                return ok(array(objects(db.getAsJsonArray("geofences")).filter(g -> str(g, "imei").equals(str(device, "imei")))));
            }
            case "GET pms/config":
            case "GET pms/getnext":
                return ok(pmconfigs(device(q, me, false)));
            case "POST pms/config": {
                JsonObject device = device(q, me, true);
                JsonObject config = pmconfig(device, q.get("pmkey"));
                if (config == null) {
                    config = obj("pmkey", q.get("pmkey"), "starttime", now, "startodometer", (long) num(device, "odometer"));
                    device.getAsJsonArray("pmconfigs").add(config);
                }
                config.addProperty("timethreshold", integer(q, "timethreshold"));
                config.addProperty("odometerthreshold", integer(q, "odometerthreshold"));
                return done();
            }
            case "POST pms/deleteconfig": {
                JsonObject device = device(q, me, true);
                JsonObject config = pmconfig(device, q.get("pmkey"));
                if (config == null)
                    throw new Refused("INVALID_PMKEY");
                device.getAsJsonArray("pmconfigs").remove(config);
                return done();
            }
            case "POST pms/add": {
                JsonObject device = device(q, me, false);
                for (String key : q.getOrDefault("pmkeys", "").split(";")) {
                    if (key.isEmpty())
                        continue;
                    db.getAsJsonArray("pms").add(obj("imei", str(device, "imei"), "pmkey", key, "time", now, "userid", myId));
                    JsonObject config = pmconfig(device, key);
                    if (config != null) {
                        config.addProperty("starttime", now);
                        config.addProperty("startodometer", (long) num(device, "odometer"));
                    }
                }
                return done();
            }
            case "GET pms/get": {
                JsonObject device = device(q, me, false);
                long since = integer(q, "time");
                return ok(array(objects(db.getAsJsonArray("pms")).filter(p -> str(p, "imei").equals(str(device, "imei"))
                        && str(p, "pmkey").equals(q.get("pmkey")) && num(p, "time") >= since)
                        .sorted(Comparator.comparingDouble((JsonObject p) -> num(p, "time")).reversed())));
            }
            case "POST tickets/add": {
                JsonObject ticket = obj("ticketid", nextId("tickets", "ticketid"), "senderid", myId,
                        "receiverid", q.getOrDefault("receiverid", ""), "subject", q.getOrDefault("subject", ""),
                        "body", q.getOrDefault("body", ""), "type", q.getOrDefault("type", ""), "ticketstatus", "open",
                        "status", "read", "lastupdate", now, "messages", new JsonArray());
                db.getAsJsonArray("tickets").add(ticket);
                message(ticket, myId, str(ticket, "receiverid"), str(ticket, "body"));
                return ok(obj("ticketid", (long) num(ticket, "ticketid")));
            }
            case "GET tickets/get": {
                List<JsonObject> tickets = objects(db.getAsJsonArray("tickets")).filter(t -> str(t, "senderid").equals(myId))
                        .sorted(Comparator.comparingDouble((JsonObject t) -> num(t, "lastupdate")).reversed())
                        .map(t -> {
                            JsonObject copy = t.deepCopy();
                            copy.remove("messages");
                            return copy;
                        }).collect(Collectors.toList());
                JsonObject answer = wrap("tickets", page(tickets, q));
                answer.addProperty("ticketscount", tickets.size());
                return ok(answer);
            }
            case "GET tickets/getmessages": {
                JsonObject ticket = ticket(q, myId);
                ticket.addProperty("status", "read");
                List<JsonObject> messages = objects(ticket.getAsJsonArray("messages"))
                        .sorted(Comparator.comparingDouble((JsonObject m) -> num(m, "messageid")).reversed()).collect(Collectors.toList());
                messages.stream().filter(m -> !str(m, "senderid").equals(myId)).forEach(m -> m.addProperty("status", "read"));
                JsonObject answer = wrap("messages", page(messages, q));
                answer.addProperty("messagescount", messages.size());
                return ok(answer);
            }
            case "POST tickets/addmessage": {
                JsonObject ticket = ticket(q, myId);
                JsonObject message = message(ticket, myId, str(ticket, "receiverid"), q.getOrDefault("body", ""));
                socket.send(TrackerSocket.frame("lastmessage", message), c -> myId.equals(c[0]));
                return ok(message);
            }
            default:
                return new Object[]{404, "Not Found", wrap("message", new JsonPrimitive("NOT_FOUND"))};
        }
    }

    /** Calls made before logging in: no apikey needed. */
    private Object[] open(String call, Map<String, String> q) {
        switch (call) {
            case "POST users/verify": {
                String phone = q.getOrDefault("userid", "");
                List<JsonObject> users = list("users").stream().filter(u -> str(u, "phone").equals(phone)).collect(Collectors.toList());
                if (users.isEmpty())
                    throw new Refused("USER_NOT_FOUND");
                lastCode = String.valueOf(10000 + random.nextInt(90000));
                codes.put(phone, lastCode);
                JsonObject instance = find("instances", "instanceid", str(users.get(0), "instanceid"));
                lastSms = "کد تایید " + str(instance, "faname") + ": " + lastCode;
                System.out.println("[tracking server] SMS from " + str(instance, "sms_number") + " to " + phone + ": " + lastSms);
                return done();
            }
            case "GET users/instances": {
                String phone = q.getOrDefault("userid", "");
                checkCode(phone, q.get("vercode"));
                return ok(array(list("instances").stream().filter(i -> list("users").stream()
                        .anyMatch(u -> str(u, "phone").equals(phone) && str(u, "instanceid").equals(str(i, "instanceid"))))));
            }
            case "POST users/clientloginbycode": {
                JsonObject user = user(q.get("userid"));
                checkCode(user == null ? "" : str(user, "phone"), q.get("vercode"));
                codes.remove(str(user, "phone"));
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < 32; i++)
                    key.append(Integer.toHexString(random.nextInt(16)));
                user.addProperty("apikey", key.toString());
                user.addProperty("clientid", q.getOrDefault("clientid", ""));
                user.addProperty("language", q.getOrDefault("clientlanguage", "fa"));
                return ok(verify(user));
            }
            case "POST users/clientloginbykey": {
                JsonObject user = user(q.get("userid"));
                if (user == null || !str(user, "apikey").equals(q.get("apikey")) || str(user, "apikey").isEmpty())
                    throw new Refused("INVALID_APIKEY");
                return ok(verify(user));
            }
            case "POST devices/init": {
                JsonObject device = find("devices", "serial", q.get("serial"));
                if (device == null)
                    throw new Refused("INVALID_SERIAL");
                if (!str(device, "master").isEmpty())
                    throw new Refused("DEVICE_ALREADY_INITIALIZED");
                JsonObject user = userFor(q.get("userid"), str(device, "instanceid"));
                device.addProperty("master", str(user, "userid"));
                device.getAsJsonArray("users").add(str(user, "userid"));
                device.addProperty("phonenumber", q.getOrDefault("phonenumber", ""));
                return done();
            }
            default: {
                String key = q.getOrDefault("key", "");
                return ok(obj("key", key, "value", str(db.getAsJsonObject("settings"), key)));
            }
        }
    }

    private Object[] page(String path) {
        JsonObject instance = list("instances").get(0);
        String title = path.startsWith("/faq") ? "پرسش‌های رایج" : path.startsWith("/help") ? "راهنما" : str(instance, "faname");
        if (!path.equals("/") && !path.startsWith("/faq") && !path.startsWith("/help"))
            return new Object[]{404, "Not Found", "<html><body>404</body></html>"};
        return ok("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body dir=\"rtl\"><h1>" + title
                + "</h1><p>" + str(instance, "faname") + " (" + str(instance, "enname") + ")</p></body></html>");
    }

    // ---- state ----

    private void checkCode(String phone, String code) {
        if (code == null || !code.equals(codes.get(phone)))
            throw new Refused("INVALID_VERCODE");
    }

    private void needAgreement(JsonObject me, String type) {
        if (bool(me, "needagreement") && type != null && type.endsWith("poweroff"))
            throw new Refused("NEED_AGREEMENT");
    }

    /** The user (live state) with that server user id or phone, also with "$" for spaces (the socket's form). */
    public JsonObject user(String id) {
        if (id == null)
            return null;
        String plain = id.replace('$', ' ');
        return list("users").stream().filter(u -> str(u, "userid").equals(plain) || str(u, "phone").equals(plain))
                .findFirst().orElse(null);
    }

    /** The user with that id, made when the server doesn't know it yet (a phone added to a device). */
    private JsonObject userFor(String id, String instanceid) {
        JsonObject user = user(id);
        if (user == null) {
            if (id == null || id.isEmpty())
                throw new Refused("INVALID_USERID");
            String phone = id.startsWith(instanceid) ? id.substring(instanceid.length()) : id;
            user = obj("userid", instanceid + phone, "phone", phone, "instanceid", instanceid, "name", "", "needagreement", true);
            db.getAsJsonArray("users").add(user);
        }
        return user;
    }

    private JsonObject device(Map<String, String> q, JsonObject me, boolean master) {
        JsonObject device = find("devices", "imei", q.get("imei"));
        if (device == null)
            throw new Refused("INVALID_IMEI");
        if (!has(device.getAsJsonArray("users"), str(me, "userid")))
            throw new Refused("ACCESS_DENIED");
        if (master && !str(device, "master").equals(str(me, "userid")))
            throw new Refused("NEED_MASTER_ACCESS");
        return device;
    }

    /** The web socket clients whose user belongs to the device (taken now, before a change). */
    private Predicate<String[]> member(JsonObject device) {
        JsonArray users = device.getAsJsonArray("users").deepCopy();
        return c -> has(users, c[0]);
    }

    /** The socket's answer to "userstatus" for the device it tracks. */
    synchronized String userStatus(String userid, String imei) {
        JsonObject device = find("devices", "imei", imei);
        String value = device == null || !has(device.getAsJsonArray("users"), userid) ? "denied"
                : str(device, "master").equals(userid) ? "master" : "user";
        return TrackerSocket.frame("userstatus", keyValue(imei == null ? "" : imei, value));
    }

    /** The socket's answer to "track:imei", or null when the user may not see that device. */
    synchronized String lastPosition(String userid, String imei) {
        JsonObject device = find("devices", "imei", imei);
        if (device == null || !device.has("position") || !has(device.getAsJsonArray("users"), userid))
            return null;
        return TrackerSocket.frame("lastposition", position(device, null));
    }

    private JsonObject verify(JsonObject user) {
        JsonArray devices = new JsonArray();
        for (JsonObject device : list("devices"))
            if (has(device.getAsJsonArray("users"), str(user, "userid"))) {
                JsonObject item = new JsonObject();
                for (String key : List.of("imei", "serial", "model", "name", "phonenumber", "needguarantee"))
                    item.addProperty(key, str(device, key));
                item.addProperty("planexpirationtime", (long) num(device, "planexpirationtime"));
                item.addProperty("ismaster", String.valueOf(str(device, "master").equals(str(user, "userid"))));
                devices.add(item);
            }
        return obj("apikey", str(user, "apikey"), "name", str(user, "name"), "needagreement", bool(user, "needagreement"), "devices", devices);
    }

    private JsonObject position(JsonObject device, JsonObject me) {
        JsonObject position = device.getAsJsonObject("position").deepCopy();
        position.addProperty("imei", str(device, "imei"));
        position.addProperty("address", address(position));
        double maxspeed = num(device.getAsJsonObject("notifs"), "maxspeed");
        position.addProperty("overspeed", maxspeed > 0 && num(position, "speed") > maxspeed);
        position.addProperty("geofence", objects(db.getAsJsonArray("geofences")).anyMatch(g -> str(g, "imei").equals(str(device, "imei"))
                && meters(num(g, "latitude"), num(g, "longitude"), num(position, "latitude"), num(position, "longitude")) <= num(g, "radius")));
        position.addProperty("ismaster", me != null && str(device, "master").equals(str(me, "userid")));
        position.addProperty("protectionmode", bool(device, "protectionmode"));
        position.add("pmconfigs", pmconfigs(device));
        return position;
    }

    private JsonObject config(JsonObject device) {
        JsonObject config = new JsonObject();
        for (String key : List.of("name", "brand", "type", "color", "email", "phonenumber", "plateid", "datasendmode"))
            config.addProperty(key, str(device, key));
        return config;
    }

    private static void vehicle(JsonObject device, Map<String, String> q) {
        for (String key : List.of("brand", "type", "color"))
            if (q.containsKey("vehicle" + key))
                device.addProperty(key, q.get("vehicle" + key));
    }

    /** The device's service reminders, with the time (s) and distance (m) left from now. */
    private JsonArray pmconfigs(JsonObject device) {
        JsonArray configs = new JsonArray();
        for (JsonObject stored : objects(device.getAsJsonArray("pmconfigs")).collect(Collectors.toList())) {
            configs.add(obj("pmkey", str(stored, "pmkey"), "timethreshold", (long) num(stored, "timethreshold"),
                    "odometerthreshold", (long) num(stored, "odometerthreshold"), "starttime", (long) num(stored, "starttime"),
                    "remtime", (long) (num(stored, "starttime") + num(stored, "timethreshold") * 86400) - now(),
                    "remodometer", (long) (num(stored, "startodometer") + num(stored, "odometerthreshold") * 1000 - num(device, "odometer"))));
        }
        return configs;
    }

    private JsonObject pmconfig(JsonObject device, String key) {
        return objects(device.getAsJsonArray("pmconfigs")).filter(c -> str(c, "pmkey").equals(key)).findFirst().orElse(null);
    }

    /** Stores a command; the stand-in device carries it out at once, and a power change is an event. */
    private void command(JsonObject device, JsonObject me, String type, String attributes) {
        db.getAsJsonArray("commands").add(obj("commandid", nextId("commands", "commandid"), "imei", str(device, "imei"), "type", type,
                "attributes", attributes, "userid", str(me, "userid"), "time", now(), "status", "executed"));
        if (type.equals("poweron") || type.endsWith("poweroff")) {
            JsonObject event = event(device, type.equals("poweron") ? "powerOn" : "powerOff", now(), new JsonObject());
            socket.send(TrackerSocket.frame("lastevent", event), member(device));
        }
    }

    private JsonObject event(JsonObject device, String type, long time, JsonObject attributes) {
        JsonObject event = obj("eventid", nextId("events", "eventid"), "imei", str(device, "imei"),
                "positionid", (long) num(device.getAsJsonObject("position"), "positionid"), "type", type, "time", time,
                "servertime", time, "attributes", attributes);
        db.getAsJsonArray("events").add(event);
        return event;
    }

    private JsonObject ticket(Map<String, String> q, String myId) {
        JsonObject ticket = find("tickets", "ticketid", q.get("ticketid"));
        if (ticket == null || !str(ticket, "senderid").equals(myId))
            throw new Refused("INVALID_TICKET");
        return ticket;
    }

    private JsonObject message(JsonObject ticket, String sender, String receiver, String body) {
        JsonObject message = obj("messageid", list("tickets").stream().flatMap(t -> objects(t.getAsJsonArray("messages")))
                        .mapToLong(m -> (long) num(m, "messageid")).max().orElse(0) + 1, "ticketid", (long) num(ticket, "ticketid"),
                "senderid", sender, "receiverid", receiver, "time", now(), "body", body, "status", "unread");
        ticket.getAsJsonArray("messages").add(message);
        ticket.addProperty("lastupdate", now());
        return message;
    }

    // ---- history: a trip along the device's route every four hours for two days ----

    private void makeHistory(JsonObject device) {
        JsonArray route = device.getAsJsonArray("route");
        if (route == null || route.size() < 2)
            return;
        long id = (long) num(device.getAsJsonObject("position"), "positionid") * 1000;
        long moving = (route.size() - 1) * 60L, previousStop = 0;
        for (int trip = 0; trip < 12; trip++) {
            long start = now() - (11 - trip) * 4 * 3600L - moving - 300;
            double distance = 0, maxspeed = 0, latitude = 0, longitude = 0;
            long first = id + 1; // the trip's events are at its first and last moving points
            for (int i = 0; i < route.size(); i++) {
                JsonArray point = route.get((11 - trip) % 2 == 0 ? i : route.size() - 1 - i).getAsJsonArray();
                double step = i == 0 ? 0 : meters(latitude, longitude, point.get(0).getAsDouble(), point.get(1).getAsDouble());
                latitude = point.get(0).getAsDouble();
                longitude = point.get(1).getAsDouble();
                int speed = (int) Math.round(step / 60 * 3.6);
                history.add(point(device, ++id, start + i * 60L, latitude, longitude, speed, (int) step, 1));
                distance += step;
                maxspeed = Math.max(maxspeed, speed);
            }
            history.add(point(device, ++id, start + moving + 60, latitude, longitude, 0, 0, 0));
            stops.add(obj("imei", str(device, "imei"), "latitude", latitude, "longitude", longitude, "starttime", start + moving,
                    "stoppedduration", trip < 11 ? 4 * 3600L - moving : 300));
            event(device, "tripStart", start, new JsonObject()).addProperty("positionid", first);
            event(device, "tripEnd", start + moving, obj("movingduration", "" + moving, "stoppedduration", "" + previousStop,
                    "maxspeed", "" + (int) maxspeed, "avgspeed", "" + (int) (distance / moving * 3.6), "distance", "" + (int) distance)).addProperty("positionid", first + route.size() - 1);
            previousStop = 4 * 3600L - moving;
        }
    }

    private JsonObject point(JsonObject device, long id, long time, double latitude, double longitude, int speed, int distance, int engine) {
        JsonObject last = device.getAsJsonObject("position");
        return obj("positionid", id, "imei", str(device, "imei"), "fixtime", time, "valid", true, "latitude", latitude,
                "longitude", longitude, "speed", speed, "distance", distance, "course", 0, "voltage", engine == 1 ? 13.8 : num(last, "voltage"),
                "enginestatus", engine, "doorstatus", 0, "gsm", (int) num(last, "gsm"), "gps", (int) num(last, "gps"),
                "overspeed", speed > num(device.getAsJsonObject("notifs"), "maxspeed"), "geofence", false);
    }

    private JsonObject summary(JsonObject device, long start, long end) {
        List<JsonObject> points = objects(history).filter(o -> str(o, "imei").equals(str(device, "imei"))
                && num(o, "fixtime") >= start && num(o, "fixtime") <= end).collect(Collectors.toList());
        long movingduration = 0, distance = 0, maxspeed = 0;
        for (int i = 1; i < points.size(); i++)
            if (num(points.get(i), "enginestatus") == 1 && num(points.get(i), "distance") > 0) {
                movingduration += (long) (num(points.get(i), "fixtime") - num(points.get(i - 1), "fixtime"));
                distance += (long) num(points.get(i), "distance");
                maxspeed = Math.max(maxspeed, (long) num(points.get(i), "speed"));
            }
        JsonArray list = new JsonArray();
        list.add(obj("maxspeed", maxspeed, "avgspeed", movingduration == 0 ? 0 : distance * 36 / movingduration / 10,
                "movingduration", movingduration, "stoppedduration", points.isEmpty() ? 0 : (long) (num(points.get(points.size() - 1), "fixtime") - num(points.get(0), "fixtime")) - movingduration, "distance", distance));
        return obj("summary", list, "summarycount", 1);
    }

    /** The name of the nearest place in the data file, standing in for reverse geocoding. */
    private String address(JsonObject position) {
        return list("places").stream().min(Comparator.comparingDouble(p -> meters(num(p, "latitude"), num(p, "longitude"),
                num(position, "latitude"), num(position, "longitude")))).map(p -> str(p, "name")).orElse("");
    }

    // ---- helpers ----

    private void relativeTimes(JsonElement element) {
        if (element.isJsonArray())
            element.getAsJsonArray().forEach(this::relativeTimes);
        else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : new ArrayList<>(object.keySet())) {
                JsonElement value = object.get(key);
                if (TIME_KEYS.contains(key) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                        && Math.abs(value.getAsLong()) < 1_000_000_000L)
                    object.addProperty(key, started + value.getAsLong());
                else
                    relativeTimes(value);
            }
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A time the app sends, in seconds whether it was sent in seconds or milliseconds. */
    private static long seconds(String value) {
        long time = value == null ? 0 : Long.parseLong(value);
        return time > 100_000_000_000L ? time / 1000 : time;
    }

    private static long integer(Map<String, String> q, String key) {
        return q.containsKey(key) ? (long) Double.parseDouble(q.get(key)) : 0;
    }

    private static boolean bool(Map<String, String> q, String key) {
        return Boolean.parseBoolean(q.get(key));
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double num(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static boolean has(JsonArray array, String value) {
        return array != null && array.contains(new JsonPrimitive(value));
    }

    private static java.util.stream.Stream<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        if (array != null)
            array.forEach(e -> objects.add(e.getAsJsonObject()));
        return objects.stream();
    }

    private List<JsonObject> list(String name) {
        return objects(db.getAsJsonArray(name)).collect(Collectors.toList());
    }

    private JsonObject find(String name, String key, String value) {
        return value == null ? null : objects(db.getAsJsonArray(name)).filter(o -> str(o, key).equals(value)).findFirst().orElse(null);
    }

    private long nextId(String name, String key) {
        return objects(db.getAsJsonArray(name)).mapToLong(o -> (long) num(o, key)).max().orElse(0) + 1;
    }

    private static JsonArray array(java.util.stream.Stream<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    private static JsonArray page(List<JsonObject> objects, Map<String, String> q) {
        int offset = (int) integer(q, "offset"), limit = q.containsKey("limit") ? (int) integer(q, "limit") : objects.size();
        return array(objects.stream().skip(offset).limit(Math.max(0, limit)));
    }

    /** A JSON object of key, value, key, value, ... (values: JsonElement, String, Number or Boolean). */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            object.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1]
                    : pairs[i + 1] instanceof Number ? new JsonPrimitive((Number) pairs[i + 1])
                    : pairs[i + 1] instanceof Boolean ? new JsonPrimitive((Boolean) pairs[i + 1]) : new JsonPrimitive(String.valueOf(pairs[i + 1])));
        return object;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        return obj(key, value);
    }

    private static JsonObject keyValue(String key, String value) {
        return obj("key", key, "value", value);
    }

    static double meters(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
