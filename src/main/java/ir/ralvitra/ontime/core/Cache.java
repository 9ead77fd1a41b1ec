/*
 * Holds process-wide state in static fields shared across the app: the context, the API and
 * Retrofit objects, the selected instance's strings, devices and the default device, the language,
 * and network flags. The fields have no locking, and isInternetAccess, for one, is written from
 * ApplicationLoader's background thread. Fragments and the SharedPreferences object are created on
 * first request and then reused, and getSettings needs context to be set first. A change of the
 * default IMEI is also sent to the socket.
 */
package ir.ralvitra.ontime.core;

import android.content.Context;
import android.content.SharedPreferences;

import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Instance;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.fragment.DashboardFragment;
import ir.ralvitra.ontime.ui.fragment.MapFragment;
import ir.ralvitra.ontime.ui.fragment.OptionsFragment;
import ir.ralvitra.ontime.ui.fragment.ServicesFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

public class Cache {
    public static final String defaultLanguage = "fa";
    private static final String PREFFILE = "PREF";
    public static Context context;
    public static String fcmToken;
    public static String defaultMap = "";
    private static String defaultImei;
    public static API api;
    public static Retrofit retrofit;
    public static List<Instance> instances;
    public static String INSTANCE = "";
    public static String FANAME = "";
    public static String ENNAME = "";
    public static String HELP_ADDRESS = "";
    public static String SOCKET_ADDRESS = "";
    public static String SMS_NUMBER = "";
    public static String CONTACTUS = "";
    public static int yellowSpeedThreshold;
    public static int redSpeedThreshold;
    public static List<Device> devices;
    public static Device defaultDevice;
    public static long lastPositionUpdate = 0;
    public static String navigationType = "noNavigation";
    public static boolean isInternetAccess;
    private static String language = "";
    public static boolean isGetFirstInet = false;
    public static boolean exit = false;
    public static List<String> selectedEvents;
    public static List<String> countriesList = new ArrayList<>();
    public static List<String> codesList = new ArrayList<>();
    public static List<String> hintsList = new ArrayList<>();
    public static boolean unreadAlert = false;
    private static MapFragment mapFragment;
    private static DashboardFragment dashboardFragment;
    private static ServicesFragment servicesFragment;
    private static OptionsFragment optionsFragment;
    private static SharedPreferences settings;

    /**
     * Each fragment getter creates its fragment on the first call and returns that same object
     * afterwards, so the fragment and its state last as long as the process.
     */
    public static MapFragment getMapFragment() {
        if (mapFragment == null)
            mapFragment = new MapFragment();
        return mapFragment;
    }

    public static DashboardFragment getDashboardFragment() {
        if (dashboardFragment == null)
            dashboardFragment = new DashboardFragment();
        return dashboardFragment;
    }

    public static ServicesFragment getServicesFragment() {
        if (servicesFragment == null)
            servicesFragment = new ServicesFragment();
        return servicesFragment;
    }

    public static OptionsFragment getOptionsFragment() {
        if (optionsFragment == null)
            optionsFragment = new OptionsFragment();
        return optionsFragment;
    }

    public static SharedPreferences getSettings() {
        if (settings == null) {
            settings = Cache.context.getSharedPreferences(PREFFILE, Context.MODE_PRIVATE);
        }
        return settings;
    }

    /**
     * Returns false when no default device is set. Otherwise it returns true only when getIsmaster
     * returns exactly the string true.
     */
    public static boolean isMaster() {
        return defaultDevice != null && defaultDevice.getIsmaster().equals("true");
    }

    public static Position devicePosition() {
        if (defaultDevice == null)
            return null;
        return defaultDevice.getPosition();
    }

    public static String getDefaultImei() {
        return defaultImei;
    }

    /**
     * Sends track:<imei> to the socket only for a non-null IMEI that differs from the current one,
     * so setting the same IMEI twice sends once. Null clears the field without a message. The
     * field is updated after the send.
     */
    public static void setDefaultImei(String defaultImei) {
        if (defaultImei != null && !defaultImei.equals(Cache.defaultImei))
            SocketController.getInstance().send("track:" + defaultImei);
        Cache.defaultImei = defaultImei;
    }

    /**
     * Copies the instance's strings into the static fields in memory and writes nothing to
     * preferences, which ApplicationLoader.init reads them from.
     */
    public static void setInstance(Instance instance) {
        INSTANCE = instance.getInstanceid();
        FANAME = instance.getFaname();
        ENNAME = instance.getEnname();
        HELP_ADDRESS = instance.getHelp_address();
        SOCKET_ADDRESS = instance.getSocket_address();
        SMS_NUMBER = instance.getSms_number();
        CONTACTUS = instance.getContactus();
    }

    /**
     * An empty language, which is the initial value, falls back to fa.
     */
    public static String getLanguage() {
        if (language.isEmpty())
            return defaultLanguage;
        return language;
    }

    public static void setLanguage(String language) {
        Cache.language = language;
    }
}
