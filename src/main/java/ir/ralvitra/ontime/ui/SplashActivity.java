/*
 * Shows the splash screen. On creation it sets up crash reporting, the default fonts and the
 * locale, fills in the version, help address and logo from stored preferences, and then asks for
 * runtime permissions. When the permission result arrives, it either waits two seconds and starts
 * the internet check through ApplicationLoader, or shows a toast and ends the process two seconds
 * later. checkInternetCompleted is public and is not called inside this class; it opens the intro
 * screen on a first run with a stored instance name, and the launch screen otherwise.
 * attachBaseContext runs before onCreate, so Cache.context and the language are set before any
 * view is built.
 */
package ir.ralvitra.ontime.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.ApplicationLoader;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.LocaleHelper;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.component.MyToast;

public class SplashActivity extends AppCompatActivity {


    /**
     * Delay in milliseconds before the internet check starts once permissions are granted; the
     * denial path uses its own literal 2000.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The guard keeps a second creation of this activity from initializing crash reporting
        // again.
        if (!Fabric.isInitialized()) Fabric.with(this, new Crashlytics());
        // Points the shared Cache context at this activity, replacing the base context that
        // attachBaseContext stored earlier.
        Cache.context = this;
        // Maps each of the four default typeface names to the same app font from Utility.getFont.
        Utility.setDefaultFont(this, "DEFAULT", Utility.getFont());
        Utility.setDefaultFont(this, "MONOSPACE", Utility.getFont());
        Utility.setDefaultFont(this, "SERIF", Utility.getFont());
        Utility.setDefaultFont(this, "SANS_SERIF", Utility.getFont());


        setContentView(R.layout.activity_splash);

        // Any exception in this block is only printed, so a failure before the last step also
        // skips checkForPermissions.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            LocaleHelper.setLocale(SplashActivity.this);

            TextView version = (TextView) findViewById(R.id.version);
            version.setText(Utility.getTransWithParams(R.string.version, pInfo.versionName));

            Cache.HELP_ADDRESS = SharedPreferenceHelper.getSharedPreferenceString("help_address", "");

            // The trailing slash is trimmed only for display: "a/b/" shows as "a/b", while
            // Cache.HELP_ADDRESS keeps the slash.
            if (Cache.HELP_ADDRESS.endsWith("/")) {
                ((TextView) findViewById(R.id.url)).setText(Cache.HELP_ADDRESS.substring(0, Cache.HELP_ADDRESS.length() - 1));
            } else {
                ((TextView) findViewById(R.id.url)).setText(Cache.HELP_ADDRESS);
            }

            Cache.ENNAME = SharedPreferenceHelper.getSharedPreferenceString("enname", "");

            ImageView logoImageView = (ImageView) findViewById(R.id.logo);
            // The lower-cased instance name is looked up as a drawable name; getIdentifier returns
            // 0 when no such drawable exists, so an empty or unknown name leaves the layout's own
            // logo.
            int resource = getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getPackageName());
            if (resource > 0) {
                Drawable drawable = getResources().getDrawable(resource);
                logoImageView.setImageDrawable(drawable);
            }

            checkForPermissions();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void checkForPermissions() {
        //Get the permissions we need
        String[] perms = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_WIFI_STATE
        };

        // Request code 1 is the only case that onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(SplashActivity.this, perms, 1);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean ok = true;
                // Check permission results; an empty result counts as granted
                if (grantResults.length > 0) {
                    // Loops over permissions.length while indexing grantResults, because the
                    // platform passes the two arrays in parallel; a single denial is enough to set
                    // ok to false.
                    for (int i = 0; i < permissions.length; i++) {
                        Log.d(permissions[i], String.valueOf(grantResults[i]));
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            ok = false;
                        }
                    }
                }

                if (ok) {
                    // On success, after SPLASH_DISPLAY_LENGTH, the first-internet flag in Cache is
                    // cleared before ApplicationLoader.isInternetAvailable runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Cache.isGetFirstInet = false;
                            ApplicationLoader.isInternetAvailable();
                        }
                    }, SPLASH_DISPLAY_LENGTH);

                } else {
                    // The denial message is formatted with the stored instance name.
                    MyToast.makeText(this, Utility.getTransWithParams(R.string.insufficient_permission, Cache.ENNAME), Toast.LENGTH_LONG).show();

                    // The two-second delay gives the toast time to show before the process is
                    // killed; System.exit follows as a second step.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // must kill all activity
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        }
                    }, 2000);

                }
                break;
            }
        }
    }


    public void checkInternetCompleted() {
        Log.d("0000000000000000", "checkInternetCompleted");

        Intent intent;
        // The firstrun flag defaults to true and is cleared just before IntroActivity starts, but
        // only when an instance name is stored; with an empty name the flag stays set and
        // LaunchActivity opens.
        if (SharedPreferenceHelper.getSharedPreferenceBoolean("firstrun", true) && !Cache.ENNAME.isEmpty()) {
            SharedPreferenceHelper.setSharedPreferenceBoolean("firstrun", false);

            intent = new Intent(SplashActivity.this, IntroActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, LaunchActivity.class);
        }
        // CLEAR_TOP together with NEW_TASK starts the next screen; this method does not finish the
        // splash activity itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context and language must be in Cache before LocaleHelper.setLocale wraps the base
        // context, because the wrapped context it returns becomes this activity's base.
        Cache.context = base;
        Cache.setLanguage(SharedPreferenceHelper.getSharedPreferenceString("language", ""));
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }

}
