package ir.ralvitra.ontime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.SplashActivity;
import ir.ralvitra.ontime.ui.fragment.DashboardFragment;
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

    public static TrackerServer server() throws Exception {
        if (server == null) {
            server = TrackerServer.start(0);
            seed = server.state().deepCopy();
            System.setProperty("ontime.api", server.apiAddress());
        }
        return server;
    }

    /** Runs the main looper until the condition holds; answers come on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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

    /**
     * The user logs in as J3, J5 and J6 go, with the first phone of the seed data, and chooses the
     * device given: the app then shows the dashboard of that device.
     */
    public static LaunchActivity loggedIn(String imei) throws Exception {
        LaunchActivity launch = (LaunchActivity) start(true);
        waitFor(() -> shown(launch) instanceof PhoneVerifyFragment);
        ((EditText) launch.findViewById(R.id.input_phone)).setText("09121234567");
        launch.findViewById(R.id.req_code_btn).performClick();
        waitFor(() -> shown(launch) instanceof VerificationFragment);
        ((EditText) launch.findViewById(R.id.verifyCode0)).setText(server.lastCode());
        launch.findViewById(R.id.send_code_btn).performClick();
        waitFor(() -> shown(launch) instanceof SelectDeviceFragment && find(launch.findViewById(R.id.device_list), imei) != null);
        clickText(launch.findViewById(R.id.device_list), imei);
        waitFor(() -> shown(launch) instanceof DashboardFragment);
        return launch;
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
        } else
            SocketController.getInstance().closeSocket();
        for (Map.Entry<Field, Object> entry : fresh.entrySet()) {
            Object value = entry.getValue();
            entry.getKey().set(null, value instanceof List ? new ArrayList<>((List<?>) value) : value);
        }
        Cache.context = RuntimeEnvironment.getApplication();
        if (server != null)
            synchronized (server) { // the server's state as at its start
                for (String key : seed.keySet())
                    server.state().add(key, seed.get(key).deepCopy());
            }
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
