/*
 * Hosts the app's main screens in one content area under a bar of four tabs, and sends intent
 * extras to the matching screen. On creation it shows either phone verification or the dashboard,
 * then refreshes the stored user and devices by logging in with the saved key when online.
 * onResume registers a connectivity listener and hands the activity to SMSListener, and onPause
 * undoes both and closes the socket, so the two must stay paired. Extras are handled in onResume
 * and removed once acted on, while currentTab tracks which tab looks selected and drives
 * back-press handling.
 */
package ir.ralvitra.ontime.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.ApplicationLoader;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.ConnectivityListener;
import ir.ralvitra.ontime.core.LocaleHelper;
import ir.ralvitra.ontime.core.MyFirebaseMessagingService;
import ir.ralvitra.ontime.core.SMSListener;
import ir.ralvitra.ontime.core.SMSProtocol;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Verify;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.MyTourGuide;
import ir.ralvitra.ontime.ui.fragment.DashboardFragment;
import ir.ralvitra.ontime.ui.fragment.MapFragment;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Holds the four tab views in bar order: dashboard, map, services, options.
     */
    private ArrayList<View> tabs = new ArrayList<>();
    /**
     * View id of the tab shown as selected, or -1 until a tab call sets it; onCreate leaves it at
     * -1, and the checks below use > 0 and >= 0 to tell a real id from that start value.
     */
    private int currentTab = -1;
    private LinearLayout progressLayout;

    private LinearLayout tabLayout;

    /**
     * Created anew in each onResume and unregistered in onPause.
     */
    private ConnectivityListener connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache.context is set before ApplicationLoader.init runs, and the first internet check
        // only runs on an onCreate that finds the static Cache.isGetFirstInet flag unset.
        Cache.context = this;
        ApplicationLoader.init();
        if (!Cache.isGetFirstInet) {
            Cache.isGetFirstInet = true;
            ApplicationLoader.isInternetAvailable();
        }

        setContentView(R.layout.activity_launch);

        tabLayout = (LinearLayout) findViewById(R.id.linearLayout);

        tabs.add(tabLayout.findViewById(R.id.dashboardTab));
        tabs.add(tabLayout.findViewById(R.id.mapTab));
        tabs.add(tabLayout.findViewById(R.id.servicesTab));
        tabs.add(tabLayout.findViewById(R.id.optionsTab));

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);


        Bundle bundle = getIntent().getExtras();

        // Extras without a "language" or "imei" key (an SMS's) start as a plain launch does;
        // onResume then acts on them. An "imei" (a tapped push) adds nothing here: onResume shows
        // that device's dashboard.
        if (bundle != null && bundle.getString("language") != null) {
            // A stored api_key counts as logged in; without one, the verification screen replaces
            // everything.
            if (SharedPreferenceHelper.getSharedPreferenceString("api_key", null) != null) {
                FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
            }
            else
                FragmentHelper.getInstance(this).add(new PhoneVerifyFragment());

            MyToast.makeText(this, Utility.getTrans(R.string.change_language_success), Toast.LENGTH_LONG).show();
        } else if (bundle == null || bundle.getString("imei") == null) {
            if (SharedPreferenceHelper.getSharedPreferenceString("api_key", null) == null) {
                    FragmentHelper.getInstance(this).add(new PhoneVerifyFragment());
            } else {
                // Cache.devices is filled from storage before the dashboard is shown; a successful
                // login below replaces it with the server's list.
                Cache.devices = Device.listAll(Device.class);
                FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
                if (Cache.isInternetAccess) {
                    try {
                        // Sends the stored user id and key with the device's API level; the
                        // callback runs later, after onCreate has returned.
                        Cache.api.loginByKey(
                                SharedPreferenceHelper.getSharedPreferenceString("user_id", null),
                                SharedPreferenceHelper.getSharedPreferenceString("api_key", null),
                                    Build.VERSION.SDK_INT).enqueue(new Callback<Verify>() {
                                @Override
                                public void onResponse(Call<Verify> call, Response<Verify> response) {
                                    // response.message() is the HTTP status reason phrase, so only
                                    // a 400 whose reason reads INVALID_APIKEY sends the user back
                                    // to verification; other codes change nothing.
                                    if (response.code() == 400) {
                                        String message = response.message();
                                        if (message.equals("INVALID_APIKEY")) {
                                                FragmentHelper.getInstance(LaunchActivity.this).add(new PhoneVerifyFragment());
                                        }
                                    } else if (response.code() == 200) {

                                        // A 200 must carry a body; each returned device is saved,
                                        // and Cache.devices then holds the server list.
                                        SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                                        SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());
                                        Cache.devices = response.body().getDevices();
                                        for (Device device : response.body().getDevices())
                                            device.save();
                                    }
                                }
                                @Override
                                public void onFailure(Call<Verify> call, Throwable t) {
                                    // A network failure hides the progress layout and switches the
                                    // current dashboard, if one is shown, to offline mode.
                                    hideProgressLayout();
                                    goOffline();
                                }
                            });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // While back-stack entries exist, the default pop runs; the tab logic below only applies
        // at a tab root.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            super.onBackPressed();
        } else {
            // With currentTab still -1, a back press goes straight to the home screen.
            if (!Cache.exit && currentTab >= 0) {
                // First back press on the dashboard only warns; a second one within 2 seconds leaves
                if (currentTab==R.id.dashboardTab) {
                    MyToast.makeText(this, Utility.getTrans(R.string.tap_back), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Cache.exit = false;
                        }
                    }, 2000);
                    Cache.exit = true;
                }
                else{
                    // From another tab, back returns to the dashboard: add clears the stack and
                    // shows it, then onTabClicked(int) updates the tab look.
                    FragmentHelper.getInstance(this).add(Cache.getDashboardFragment());
                    onTabClicked(R.id.dashboardTab);
                }
            }
            else{
                // Leaving means bringing up the home screen; this activity goes to the background
                // and is not finished.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        }
    }


    public void showProgressLayout() {
        if (progressLayout != null)
            progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressLayout() {
        if (progressLayout != null)
            progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Acts only when the fragment last shown through FragmentHelper.addToStack is a
     * DashboardFragment; otherwise nothing happens.
     */
    public void goOffline() {
        Fragment fragment = FragmentHelper.getInstance(this).getCurrentFragment();
        if (fragment != null)
            if (fragment instanceof DashboardFragment) {
                ((DashboardFragment) fragment).goOffline();
            }
    }

    /**
     * Same rule as goOffline.
     */
    public void goOnline() {
        Fragment fragment = FragmentHelper.getInstance(this).getCurrentFragment();
        if (fragment != null)
            if (fragment instanceof DashboardFragment) {
                ((DashboardFragment) fragment).goOnline();
            }
    }


    /**
     * Ignores taps while the tour guide is active. Otherwise it clears the back stack, hides the
     * keyboard and, when the tab changes, resets the old tab's TransitionDrawable and sets its
     * label back to #5dff04, while the new tab starts a 200 ms transition and gets a white label.
     * Each tab view must be a ViewGroup with a TransitionDrawable background and a TextView at
     * index 1. It then shows that tab's root fragment and records the id.
     */
    public void onTabClicked(View view) {
        if (MyTourGuide.getInstance(this,false).isActive())
            return;
        try {
            // Failures while popping, such as after state is saved, are dropped so the tab switch
            // still goes on.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {}
        InputMethodManager inputManager =
                (InputMethodManager) this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        if (currentTab != view.getId()) {
            if (currentTab > 0) {
                View LastView = findViewById(currentTab);
                ((TransitionDrawable) LastView.getBackground()).resetTransition();
                ((TextView) ((ViewGroup) LastView).getChildAt(1)).setTextColor(Color.parseColor("#5dff04"));
            }
            ((TransitionDrawable) view.getBackground()).startTransition(200);
            ((TextView) ((ViewGroup) view).getChildAt(1)).setTextColor(Color.WHITE);

        }

        if (view.getId() == R.id.dashboardTab)
            FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
        else if (view.getId() == R.id.mapTab)
            FragmentHelper.getInstance(this).addToStack(Cache.getMapFragment());
        else if (view.getId() == R.id.servicesTab)
            FragmentHelper.getInstance(this).addToStack(Cache.getServicesFragment());
        else if (view.getId() == R.id.optionsTab)
            FragmentHelper.getInstance(this).addToStack(Cache.getOptionsFragment());

        currentTab = view.getId();
        if (currentTab != R.id.dashboardTab)
            goOnline();
    }

    /**
     * Only updates the tab bar's look and currentTab and shows no fragment, so callers put the
     * matching fragment in place first, as onBackPressed and onResume do; nothing changes when
     * tabId is already current.
     */
    public void onTabClicked(int tabId) {

        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        InputMethodManager inputManager =
                (InputMethodManager) this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(findViewById(tabId).getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        if (currentTab != tabId) {
            if (currentTab > 0) {
                // The previous tab's background is loaded again from transition_tab_bg, giving a
                // new drawable in its starting state instead of calling resetTransition.
                findViewById(currentTab).setBackgroundResource(R.drawable.tab_background);
                findViewById(currentTab).setBackgroundResource(R.drawable.transition_tab_bg);

                ((TextView) ((ViewGroup) findViewById(currentTab)).getChildAt(1)).setTextColor(Color.parseColor("#5dff04"));

            }
            currentTab = tabId;

            View view = findViewById(tabId);
            ((TransitionDrawable) view.getBackground()).startTransition(200);
            ((TextView) ((ViewGroup) view).getChildAt(1)).setTextColor(Color.WHITE);
            if (currentTab != R.id.dashboardTab)
                goOnline();
        }
    }

    public void showTabLayout() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    public void hideTabLayout() {
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Connectivity is marked lost and the socket closed while paused; unregisterReceiver needs
        // the receiver registered by the matching onResume, or it throws.
        Cache.isInternetAccess = false;
        SocketController.getInstance().closeSocket();

        unregisterReceiver(connectivityReceiver);


        super.onPause();
        // SMSListener loses its activity reference while paused and gets it back in onResume.
        SMSListener.setContext(null);
    }

    @Override
    protected void onResume() {
        LocaleHelper.setLocale(this);

        connectivityReceiver = new ConnectivityListener();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        super.onResume();

        SMSListener.setContext(LaunchActivity.this);


        // getIntent() returns the latest intent, kept current by onNewIntent; only the first key
        // found among theft, imei, getgpsresult and setlanguage is handled, and removing it stops
        // a later resume from handling it again.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("theft") != null) {
                final String title = (String) extras.get("title");
                final String message = (String) extras.get("message");
                Log.e("Theft","Alert");
                // Posted 5 seconds later, the alert is sent after the cancelAll at the end of this
                // method, so that call does not clear it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyFirebaseMessagingService.sendNotification(LaunchActivity.this, message, title, true, "","");
                    }
                }, 5000);
                getIntent().removeExtra("theft");
            }
            else if (extras.get("imei") != null) {
                String imei = (String) extras.get("imei");
                // An empty imei keeps the current default device but still switches to the
                // dashboard.
                if (!imei.isEmpty()) {
                    SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", imei);
                }
                // Off the dashboard, add and onTabClicked(int) show it and mark its tab; on the
                // dashboard, addToStack shows it again.
                if (currentTab != R.id.dashboardTab) {
                    FragmentHelper.getInstance(this).add(Cache.getDashboardFragment());
                    onTabClicked(R.id.dashboardTab);
                } else
                    FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
                getIntent().removeExtra("imei");
            }
            else if (extras.get("getgpsresult") != null) {
                String res = extras.getString("getgpsresult");
                // The SMS text is checked first and then handed to the map fragment, which must
                // already have a view when the map tab is current, since its vehicleLocationTab is
                // clicked.
                SMSProtocol.checkMessage(res);
                MapFragment fragment = Cache.getMapFragment();
                fragment.setGetGpsResult(res);
                if (currentTab != R.id.mapTab) {
                    FragmentHelper.getInstance(this).add(fragment);
                    onTabClicked(R.id.mapTab);
                } else
                    fragment.getView().findViewById(R.id.vehicleLocationTab).performClick();
                getIntent().removeExtra("getgpsresult");
            }
            else if (extras.get("setlanguage") != null) {
                // A simulated tap on the options tab runs that view's click handling.
                tabLayout.findViewById(R.id.optionsTab).performClick();
                getIntent().removeExtra("setlanguage");
            }
        }

        //remove notifications
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's shown notifications on every resume.
        manager.cancelAll();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that onResume, which follows, reads its extras instead of the
        // launch intent's.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the language from preferences is in Cache and the locale is
        // applied before any resource is read.
        Cache.setLanguage( SharedPreferenceHelper.getSharedPreferenceString("language",""));
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }
}
