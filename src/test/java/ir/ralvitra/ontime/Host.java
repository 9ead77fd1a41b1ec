package ir.ralvitra.ontime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.SplashActivity;
import ir.ralvitra.ontime.ui.fragment.DashboardFragment;
import ir.ralvitra.ontime.ui.fragment.OptionsFragment;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;
import ir.ralvitra.ontime.ui.fragment.SelectDeviceFragment;
import ir.ralvitra.ontime.ui.fragment.VerificationFragment;
import stubs.server.TrackerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the stand-in server on this machine, the main looper, the
 * permission answer and the launch of each activity the app starts. The app keeps its state in
 * statics, which outlive a Robolectric test: reset() puts them back as a fresh process has them.
 */
public final class Host {
    private static TrackerServer server;
    private static JsonObject seed;
    private static final Map<Field, Object> fresh = new HashMap<>();
    private static int requestsBefore;

    public static TrackerServer server() throws Exception {
        if (server == null) {
            server = TrackerServer.start(0);
            seed = server.state().deepCopy();
        }
        // a test in another graphics mode runs in another sandbox, with a server of its own
        System.setProperty("ontime.api", server.apiAddress());
        return server;
    }

    /** Runs the main looper until the condition holds; answers come on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the next activity the app started (the host's part), waiting for it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launchNext() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null); // the permission request is the system's, not an activity of the app
        Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** From the launcher: splash, every permission answered as given, then the next screen. */
    public static Activity start(boolean grant) throws Exception {
        server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++)
            answers[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(1, asked, answers);
        if (!grant)
            return splash; // the app ends its process 2 s later: the looper is not run that far
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return launchNext();
    }

    /** A user not logged in starts the app: from the launcher to the phone screen. */
    public static LaunchActivity phoneScreen() throws Exception {
        LaunchActivity launch = (LaunchActivity) start(true);
        waitFor(() -> shown(launch) instanceof PhoneVerifyFragment);
        return launch;
    }

    /** From the launcher to the code screen, the code sent to the phone. */
    public static LaunchActivity codeScreen(String phone) throws Exception {
        LaunchActivity launch = phoneScreen();
        ((EditText) launch.findViewById(R.id.input_phone)).setText(phone);
        launch.findViewById(R.id.req_code_btn).performClick();
        waitFor(() -> shown(launch) instanceof VerificationFragment);
        return launch;
    }

    /** The user types the code and taps login. */
    public static void enterCode(LaunchActivity launch, String code) {
        ((EditText) launch.findViewById(R.id.verifyCode0)).setText(code);
        launch.findViewById(R.id.send_code_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user logs in by phone and code, with the first phone of the seed data, and chooses the
     * device given: the app then shows the dashboard of that device, with its tour as on a first login.
     */
    public static LaunchActivity loggedIn(String imei) throws Exception {
        LaunchActivity launch = codeScreen("09121234567");
        enterCode(launch, server.lastCode());
        // the user chooses once the app is online: the device's track request then goes out
        waitFor(() -> shown(launch) instanceof SelectDeviceFragment && find(launch.findViewById(R.id.device_list), imei) != null
                && SocketController.getInstance().isOpen());
        clickText(launch.findViewById(R.id.device_list), imei);
        waitFor(() -> shown(launch) instanceof DashboardFragment);
        return launch;
    }

    /** As loggedIn, by a user who has seen the dashboard's tour before (on a first login it holds the tabs). */
    public static LaunchActivity loggedInTourSeen(String imei) throws Exception {
        SharedPreferenceHelper.setSharedPreferenceBoolean("showtour", false);
        return loggedIn(imei);
    }

    /** The host's part: the phone loses its network, and the app hears of it. */
    public static void goOffline(Activity activity) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !Cache.isInternetAccess);
    }

    /** The user taps the options tab. */
    public static LaunchActivity openOptionsTab(LaunchActivity launch) {
        launch.findViewById(R.id.optionsTab).performClick();
        waitFor(() -> shown(launch) instanceof OptionsFragment);
        return launch;
    }

    /** The options tab with its "more" entry opened. */
    public static ExpandableListView openOptionsMenu(LaunchActivity launch) {
        openOptionsTab(launch);
        ExpandableListView menu = launch.findViewById(R.id.moremenu);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor(() -> find(menu, Utility.getTrans(R.string.log_out)) != null);
        return menu;
    }

    /** Taps the item of the options menu. */
    public static void tapOptionsMenu(LaunchActivity launch, int item) {
        ExpandableListView menu = openOptionsMenu(launch);
        waitFor(() -> find(menu, Utility.getTrans(item)) != null);
        View row = find(menu, Utility.getTrans(item));
        while (row.getParent() != menu)
            row = (View) row.getParent();
        int position = menu.getPositionForView(row);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog with that text, waiting for it. */
    public static Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null)
                    return (found[0] = dialog) != null;
            return false;
        });
        return found[0];
    }

    /** The text in the activity's edit box. */
    public static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The host's part: the phone receives an SMS (a GSM deliver PDU, UCS-2 text). */
    public static void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x29}, 0, 7); // time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests the server received in this test (since reset), as TrackerServer.requests() gives them. */
    public static List<String> requests() {
        List<String> requests = server.requests();
        return requests.subList(requestsBefore, requests.size());
    }

    /** Whether the server received the request in this test (ServiceGenerator adds the user's key at its end). */
    public static boolean sent(String request) throws Exception {
        return requests().stream().anyMatch(r -> r.equals(request) || r.startsWith(request + "&"));
    }

    /** The device in the server's live state. */
    public static JsonObject device(String imei) throws Exception {
        for (JsonElement device : server().state().getAsJsonArray("devices"))
            if (device.getAsJsonObject().get("imei").getAsString().equals(imei))
                return device.getAsJsonObject();
        throw new AssertionError(imei);
    }

    /** Gives the device 60 more commands or events, older than the others; returns how many it has. */
    public static int addOlder(String kind, String imei, String item) throws Exception {
        synchronized (server()) {
            JsonArray all = server.state().getAsJsonArray(kind);
            long time = System.currentTimeMillis() / 1000 - 10 * 86400;
            for (int i = 0; i < 60; i++) {
                JsonObject added = JsonParser.parseString(item).getAsJsonObject();
                added.addProperty(kind.substring(0, kind.length() - 1) + "id", 10000 + i);
                added.addProperty("imei", imei);
                added.addProperty("time", time - i);
                added.addProperty("servertime", time - i);
                all.add(added);
            }
            int count = 0;
            for (JsonElement one : all)
                count += one.getAsJsonObject().get("imei").getAsString().equals(imei) ? 1 : 0;
            return count;
        }
    }

    /** The fragment the activity shows in its content. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    /** The text view under root that shows text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the text under root: the click goes to the nearest view that takes clicks. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("not shown: " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Puts the app's statics back as a fresh process has them, and the server's state as it started. */
    public static void reset() throws Exception {
        if (fresh.isEmpty()) {
            File root = new File("target/classes/ir/ralvitra/ontime");
            for (File file : listClasses(root)) {
                String name = "ir.ralvitra.ontime." + root.toPath().relativize(file.toPath()).toString()
                        .replace(".class", "").replace(File.separatorChar, '.');
                Class<?> type = Class.forName(name, true, Host.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean;
                        fresh.put(field, value instanceof List ? new ArrayList<>((List<?>) value) : plain ? value : null);
                    }
                }
            }
        } else {
            SocketController.getInstance().closeSocket();
            // what the close posted (going offline, a reconnect 10 s later) is the last test's
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        }
        for (Map.Entry<Field, Object> entry : fresh.entrySet()) {
            Object value = entry.getValue();
            entry.getKey().set(null, value instanceof List ? new ArrayList<>((List<?>) value) : value);
        }
        Cache.context = RuntimeEnvironment.getApplication();
        server();
        synchronized (server) { // the server's state as at its start
            for (String key : seed.keySet())
                server.state().add(key, seed.get(key).deepCopy());
        }
        requestsBefore = server.requests().size();
    }

    /** As on a device for the app's target SDK (29), a text toast has its own view, which MyToast styles. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
            return toast;
        }
    }

    private static List<File> listClasses(File dir) {
        List<File> files = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory())
                files.addAll(listClasses(file));
            else if (file.getName().endsWith(".class") && !file.getName().equals("R.class") && !file.getName().startsWith("R$"))
                files.add(file);
        }
        return files;
    }
}
