/*
 * Starts the app's shared services and keeps the network state current. init must run after
 * Cache.context is set. It turns on crash reporting, forces one font onto the standard typeface
 * names, builds a Retrofit client, and obtains Cache.api from ServiceGenerator. It also clears the
 * saved default device when the installed version code changes and copies cached instance strings
 * from preferences into Cache. When Cache.isInternetAccess is already true, it asks the server for
 * the newest version, which may show an update dialog or, right after an upgrade, the change log.
 * isInternetAvailable, which ConnectivityListener also calls, refreshes that flag on a background
 * thread and opens the socket for LaunchActivity.
 */
package ir.ralvitra.ontime.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.model.Setting;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.SplashActivity;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApplicationLoader {

    public static void init() {
        // The guard stops repeated init calls from starting Crashlytics a second time.
        if (!Fabric.isInitialized()) {
            Fabric.with(Cache.context, new Crashlytics());
        }

        // All four typeface names get the same font from Utility.getFont, so any view asking for
        // DEFAULT, MONOSPACE, SERIF or SANS_SERIF ends up with it.
        Utility.setDefaultFont(Cache.context, "DEFAULT", Utility.getFont());
        Utility.setDefaultFont(Cache.context, "MONOSPACE", Utility.getFont());
        Utility.setDefaultFont(Cache.context, "SERIF", Utility.getFont());
        Utility.setDefaultFont(Cache.context, "SANS_SERIF", Utility.getFont());

        // Dates are parsed with a numeric zone offset such as +0330 as the Z part after the
        // seconds.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        Cache.retrofit = new Retrofit.Builder()
                .baseUrl("https://tracker-server.example/api/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // version ends up holding the previously stored version code, not the installed one, and
        // checkForNewVersion receives it as oldVersion. For example, stored 5 and installed 6
        // clears the default IMEI, stores 6, and passes 5 on. On first run the stored default 0
        // also clears it, and 0 is passed on.
        int version = 0;
        try {
            PackageInfo pinfo = Cache.context.getPackageManager()
                    .getPackageInfo(Cache.context.getPackageName(), 0);
            version = SharedPreferenceHelper.getSharedPreferenceInt("version", 0);
            if (version != pinfo.versionCode) {
                SharedPreferenceHelper.remove("default_device_imei");
                SharedPreferenceHelper.setSharedPreferenceInt("version", pinfo.versionCode);
            }
        } catch (Exception e) {
            // If the package lookup throws, the default device is still cleared and version stays
            // 0.
            SharedPreferenceHelper.remove("default_device_imei");
        }

        // Each value falls back to an empty string, so on first run these Cache fields stay empty
        // until something calls Cache.setInstance.
        Cache.fcmToken = SharedPreferenceHelper.getSharedPreferenceString("fcmToken", "");
        Cache.INSTANCE = SharedPreferenceHelper.getSharedPreferenceString("instance", "");
        Cache.FANAME = SharedPreferenceHelper.getSharedPreferenceString("faname", "");
        Cache.ENNAME = SharedPreferenceHelper.getSharedPreferenceString("enname", "");
        Cache.SMS_NUMBER = SharedPreferenceHelper.getSharedPreferenceString("sms_number", "");
        Cache.HELP_ADDRESS = SharedPreferenceHelper.getSharedPreferenceString("help_address", "");
        Cache.SOCKET_ADDRESS = SharedPreferenceHelper.getSharedPreferenceString("socket_address", "");
        Cache.CONTACTUS = SharedPreferenceHelper.getSharedPreferenceString("contactus", "");

        Utility.fillCountries();

        // Cache.api must exist before checkForNewVersion runs below, because that method calls it
        // directly.
        Cache.api = ServiceGenerator.getInstance().createService(API.class, Cache.context);

        try {
            Log.e("ApplicationLoader", Cache.fcmToken.isEmpty() ? "no fcm token" : "fcm token present");
            // Only the isInternetAvailable thread sets this flag. If that thread has not finished,
            // the field is still false and no version check runs. Any exception from the check is
            // swallowed, so startup continues.
            if (Cache.isInternetAccess)
                checkForNewVersion(version);
        } catch (Exception e) {
        }
    }

    private static void checkForNewVersion(final int oldVersion) throws PackageManager.NameNotFoundException {
        final PackageInfo pInfo = Cache.context.getPackageManager().getPackageInfo(Cache.context.getPackageName(), 0);

        Cache.api.getSetting("androidversion").enqueue(new Callback<Setting>() {
            @Override
            public void onResponse(Call<Setting> call, Response<Setting> response) {
                // Any status other than 200 is ignored without a message.
                if (response.code() == 200) {
                    String value = response.body().getValue();

                    if (!value.isEmpty()) {
                        int ver = Integer.parseInt(value);
                        // Example: installed code 1500 and server value 2000 gives a mandatory
                        // update, since 2000 % 1000 is 0. A server value of 1501 gives an optional
                        // one.
                        if (ver > pInfo.versionCode) {
                            // versions divisible by 1000 force the user to update
                            final boolean mandatoryUpdate = (ver % 1000) == 0;
                            MyAlertDialog dialog = new MyAlertDialog(Cache.context);
                            dialog.setTitle(Utility.getTrans(R.string.new_app));
                            dialog.setPositiveButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String helpAddress = Cache.HELP_ADDRESS;
                                    // Only a mandatory update ends the process, by finishing
                                    // LaunchActivity and calling System.exit. For an optional
                                    // update the click does nothing else here.
                                    if (mandatoryUpdate) {
                                        ((LaunchActivity) Cache.context).finish();
                                        System.exit(0);
                                    }
                                }
                            });
                            dialog.show();
                        } else if (oldVersion > 0
                                && pInfo.versionCode == ver
                                && oldVersion < ver) {
                            // Shows the change log once after an upgrade. With old 5, installed 6
                            // and server 6, all three tests hold, and the next launch has old 6
                            // and fails them. A fresh install has oldVersion 0 and skips it.
                            try {
                                ApplicationLoader.getChangeLog(pInfo.versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }

            // A failure only hides LaunchActivity's progress layout, posted to its UI thread
            // because it changes views. Cache.context must be a LaunchActivity here.
            @Override
            public void onFailure(Call<Setting> call, Throwable t) {
                ((LaunchActivity) Cache.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LaunchActivity) Cache.context).hideProgressLayout();
                    }
                });
            }
        });
    }

    private static void getChangeLog(final String versionName) throws PackageManager.NameNotFoundException {
        // Shows the server's change log text in a dialog titled with the translated label, the
        // version name and a colon. An empty value shows nothing, and the close button's listener
        // does nothing.
        Cache.api.getSetting("androidchangelog").enqueue(new Callback<Setting>() {
            @Override
            public void onResponse(Call<Setting> call, Response<Setting> response) {
                if (response.code() == 200) {
                    String value = response.body().getValue();

                    if (!value.isEmpty()) {
                        MyAlertDialog dialog = new MyAlertDialog(Cache.context);
                        dialog.setTitle(Utility.getTrans(R.string.change_log) + versionName + ":");
                        dialog.setMessage(value);
                        dialog.setPositiveButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }, Utility.getTrans(R.string.close));
                        dialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Setting> call, Throwable t) {
                ((LaunchActivity) Cache.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LaunchActivity) Cache.context).hideProgressLayout();
                    }
                });
            }
        });
    }

    /**
     * Starts a new thread on each call. The first run sets isGetFirstInet and calls
     * checkInternetCompleted once, expecting Cache.context to be a SplashActivity. Later runs only
     * refresh the flag and call connectWebSocket when the context is a LaunchActivity and the
     * network is up. Any exception ends the run quietly.
     */
    public static void isInternetAvailable() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Cache.isInternetAccess = checkInternetConnection();
                    if (!Cache.isGetFirstInet) {
                        Log.d("0000000000000000", "1");
                        Cache.isGetFirstInet = true;
                        ((SplashActivity) Cache.context).checkInternetCompleted();
                    }
                    if (Cache.context instanceof LaunchActivity) {
                        if (Cache.isInternetAccess) {
                            Log.d("0000000000000000", "2");
                            SocketController.getInstance().connectWebSocket(Cache.context);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Returns true as soon as one test passes. It checks the active network for connected,
     * connecting or available, then the mobile network, then Wi-Fi for connected or connecting.
     * This reports link state only, not whether the server answers.
     */
    public static boolean checkInternetConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Cache.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && (netInfo.isConnectedOrConnecting() || netInfo.isAvailable())) return true;

            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isConnectedOrConnecting()) return true;

            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            // If the system service cannot be queried, the app treats itself as online.
            return true;
        }
    }

}
