/*
 * Shows the current state of the selected tracked device on a dashboard: speed, a battery voltage
 * gauge, a car image for the door and engine flags, GSM and GPS levels, overspeed and geofence
 * flags, and a scrolling list of service reminders. onAttach resolves the default device from
 * preferences and the local database, then registers a listener and creates the two timers.
 * onStart and onStop restart and cancel those timers. Position data arrives through the device
 * listener or through updateDashboard's API call, and showDeviceInfo redraws from it and passes
 * the service configs on to fillServiceSlideshow. The power buttons lead through a chain of
 * dialogs to sendCommand, which uses the API when Cache.isInternetAccess is set and an SMS
 * otherwise. Most shared state lives in static Cache fields.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SMSProtocol;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.KeyValue;
import ir.ralvitra.ontime.core.model.PmConfig;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.adapter.ServiceAdapter;
import ir.ralvitra.ontime.ui.component.DrawView;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.MyTourGuide;
import ir.ralvitra.ontime.ui.component.Timer;
import ir.ralvitra.ontime.ui.dialog.ChartDialog;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dashboard screen for one device, Cache.defaultDevice; when no default device is resolved, the
 * views stay empty and both timers stay null.
 */
public class DashboardFragment extends Fragment
{
    private ViewGroup view;
    private TextView logoTextView;
    private RelativeLayout powerOnLayout, powerOffLayout, carAvatarLayout;
    private LinearLayout batteryLayout;
    private TextView speedTextView, batteryTextView, deviceNameTextView, networkSearchTextView, serviceNameTextView;
    private ImageView powerOnImageView, powerOffImageView, carImageView, gsmImageView, gpsImageView, overspeedImageView, geofenceImageView;
    /**
     * Static so the static updateTimeLabel() can reach it; it holds the label from whichever
     * instance ran initViews most recently.
     */
    private static TextView lastupdateTextView;
    /**
     * Looked up in the hosting activity rather than in this fragment's layout, and exposed
     * statically.
     */
    public static LinearLayout locationTab;
    private DrawView drawView;
    private ListView serviceListView;
    /**
     * Shared 60-second Timer of the dashboard-update type; showDeviceInfo restarts it on every
     * position, so its countdown runs from the latest data.
     */
    private Timer timer;
    /**
     * One-shot 10-second countdown that advances the service list; it does not restart itself, and
     * the scroll listener and fillServiceSlideshow restart it.
     */
    private CountDownTimer nextPmTimer;
    private MyTourGuide tourGuide;

    @Override
    public void onStart()
    {
        super.onStart();
        ((LaunchActivity) getContext()).onTabClicked(R.id.dashboardTab);
        updateTimeLabel();
        if (timer != null)
            timer.start();
        if (nextPmTimer != null)
        {
            // Cancelling first makes the slideshow wait a full 10 seconds from now instead of from
            // an earlier start.
            nextPmTimer.cancel();
            nextPmTimer.start();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Timers stop when the fragment is no longer visible, and onStart starts them again.
        if (timer != null)
            timer.cancel();
        if (nextPmTimer != null)
            nextPmTimer.cancel();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (timer != null)
            timer.cancel();
        if (nextPmTimer != null)
            nextPmTimer.cancel();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Resets the exit flag and reloads the saved default IMEI each time the fragment attaches,
        // so a device chosen elsewhere is picked up.
        Cache.exit = false;
        Cache.setDefaultImei(SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
        // With no saved device, the device picker is pushed with skipRefresh=true, and this
        // fragment creates no listener or timers.
        if (Cache.getDefaultImei() == null)
        {
            SelectDeviceFragment fragment = new SelectDeviceFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("skipRefresh", true);
            fragment.setArguments(arguments);
            FragmentHelper.getInstance(getContext()).add(fragment);
        } else
        {
            // The cached device is reused only when its IMEI matches the saved one; otherwise the
            // device is reloaded from the local database by IMEI.
            if (Cache.defaultDevice == null || !Cache.getDefaultImei().equals(Cache.defaultDevice.getImei()))
            {
                List<Device> devices = Device.find(Device.class, "imei = ?", Cache.getDefaultImei());
                if (devices.size() > 0)
                {
                    Cache.defaultDevice = devices.get(0);
                    // When online, the stored position is dropped so the dashboard does not show
                    // old local data; fresh data then comes from the listener or updateDashboard.
                    if (Cache.isInternetAccess)
                        Cache.defaultDevice.setPosition(null);
                } else
                    Cache.defaultDevice = null;
            }
            // When the IMEI is not found in the database, defaultDevice is null, and this block
            // and the timer setup are skipped.
            if (Cache.defaultDevice != null)
            {
                // Device callbacks for name and position redraw the screen; the power-state and
                // protection-mode callbacks are left empty.
                Cache.defaultDevice.setDeviceUpdateListener(new Device.OnDeviceUpdate()
                {
                    @Override
                    public void onDeviceNameUpdate(String name)
                    {
                        deviceNameTextView.setText(name);
                    }

                    @Override
                    public void onPowerStateUpdate(Boolean powerState)
                    {

                    }

                    @Override
                    public void onPositionUpdate(Position position)
                    {
                        // Records when data last arrived; the time label's click handler uses this
                        // to allow a manual refresh at most once a minute.
                        Cache.lastPositionUpdate = System.currentTimeMillis();
                        showDeviceInfo(position);
                    }

                    @Override
                    public void onProtectionModeUpdate(Boolean mode)
                    {

                    }
                });

                // 60000 ms total with a 60000 ms tick, so one tick at most before the timer
                // finishes; showDeviceInfo cancels and restarts it on each position.
                timer = Timer.getInstance(60000, 60000, context, Timer.TYPE_UPDATEDASHBOARD);
                timer.start();

                // Advances the service slideshow to the next item, wrapping to the first one
                nextPmTimer = new CountDownTimer(10000, 10000)
                {
                    @Override
                    public void onTick(long l)
                    {

                    }

                    @Override
                    public void onFinish()
                    {
                        // Example with 3 items: while item 0 is shown, the last visible index 0 is
                        // below 2, so the list scrolls to index 1. While item 2 is shown, it
                        // scrolls back to 0. With a single item nothing moves.
                        if (serviceListView.getAdapter() != null && serviceListView.getAdapter().getCount() > 1)
                            if (serviceListView.getLastVisiblePosition() < serviceListView.getAdapter().getCount() - 1)
                                serviceListView.smoothScrollToPositionFromTop(serviceListView.getFirstVisiblePosition() + 1, 0, 300);
                            else
                                serviceListView.smoothScrollToPosition(0);
                    }
                };
            }
            // The tour runs while the "showtour" preference is true, which it is by default; the
            // tap handlers below ignore taps while a tour is active.
            if (SharedPreferenceHelper.getSharedPreferenceBoolean("showtour", true))
            {
                tourGuide = MyTourGuide.getInstance(getActivity(), true);
                tourGuide.startTour();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        ((LaunchActivity) getActivity()).showTabLayout();
        // Inflated without a parent and forced to left-to-right, so the dashboard keeps the same
        // arrangement in right-to-left locales.
        view = (ViewGroup) inflater.inflate(R.layout.fragment_car, null);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        initViews(view);

        // Sets the logo dimmed or full according to whether the socket is already open when the
        // view is created.
        if (SocketController.getInstance().isOpen())
            goOnline();
        else
            goOffline();

        // Fills the screen at once from the cached device; a position cleared in onAttach because
        // the device is online leaves the stats blank until new data arrives.
        if (Cache.defaultDevice != null)
        {
            deviceNameTextView.setText(Cache.defaultDevice.getName());
            if (Cache.defaultDevice.getPosition() != null)
                showDeviceInfo(Cache.defaultDevice.getPosition());
        }
        // The power and battery buttons do nothing while the tour is active, so taps meant for the
        // tour cannot send commands.
        view.findViewById(R.id.powerOffImageView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!MyTourGuide.getInstance(getActivity(), false).isActive())
                    showFirstPowerDialog("poweroff");
            }
        });

        view.findViewById(R.id.powerOnImageView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!MyTourGuide.getInstance(getActivity(), false).isActive())
                    showFirstPowerDialog("poweron");
            }
        });

        view.findViewById(R.id.batteryImageView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!MyTourGuide.getInstance(getActivity(), false).isActive())
                    getVoltageChart();
            }
        });

        view.findViewById(R.id.time_txt).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Manual refresh only when no position has been recorded in the last 60000 ms; for
                // example, data from 30 seconds ago makes the tap do nothing.
                if (Cache.lastPositionUpdate <= System.currentTimeMillis() - 60000)
                    updateDashboard();
            }
        });
        return view;
    }

    /**
     * Asks for confirmation first. When offline, power-on goes straight to the SMS dialog and
     * power-off goes to the mode dialog with no recent-command flag. When online, the server's
     * Boolean answer becomes that flag.
     */
    private void showFirstPowerDialog(final String type)
    {


        MyAlertDialog alert = new MyAlertDialog(getContext());
        if(type.equals("poweroff"))
            alert.setTitle(Utility.getTrans(R.string.poweroff_confirm));
        else
            alert.setTitle(Utility.getTrans(R.string.poweron_confirm));
        alert.setPositiveButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!Cache.isInternetAccess)
                {
                    if(type.equals("poweron"))
                        showSMSDialog(getContext(), type);
                    else
                        showPowerOffDialog(false);
                } else
                {
                    Cache.api.checkPowerCommand(Cache.getDefaultImei(), type).enqueue(new Callback<Boolean>()
                    {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response)
                        {
                            // A 200 response body is the recent-command flag passed to the next
                            // dialog. Codes other than 200 and 400 are not handled.
                            if (response.code() == 200)
                            {
                                if(type.equals("poweron"))
                                    showConfirmPowerStateDialog(type, response.body());
                                else
                                    showPowerOffDialog(response.body());
                            } else if (response.code() == 400 && isAdded())
                            {
                                try
                                {
                                    // OkHttp's string() consumes the error body, so the text is
                                    // wrapped in a new ResponseBody with the same content type
                                    // before Retrofit's converter parses it into the Error model.
                                    ResponseBody errorBody = response.errorBody();
                                    MediaType contentType = errorBody.contentType();
                                    String errorString = errorBody.string();
                                    ir.ralvitra.ontime.core.model.Error apiErr = Cache.retrofit.<ir.ralvitra.ontime.core.model.Error>responseBodyConverter(ir.ralvitra.ontime.core.model.Error.class, new Annotation[0]).convert(ResponseBody.create(contentType, errorString));
                                    // Only the NEED_AGREEMENT message leads to a dialog; other 400
                                    // messages are not shown to the user.
                                    if (apiErr.getMessage().equals("NEED_AGREEMENT"))
                                        showNeedAgreementDialog();
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t)
                        {
                            // On a network failure the progress layout is hidden and nothing else
                            // is shown.
                            Utility.hideProgressLayout(getContext());
                        }
                    });
                }
            }

        }).setNegativeButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }

        }).show();
    }

    /**
     * Dims the logo and shows the network-search label. The null check makes calls that arrive
     * before initViews do nothing.
     */
    public void goOffline()
    {
        if (logoTextView != null)
        {
            logoTextView.setAlpha(0.2f);
            networkSearchTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opposite of goOffline: full logo opacity and the search label hidden, but its space kept
     * through INVISIBLE.
     */
    public void goOnline()
    {
        if (logoTextView != null)
        {
            logoTextView.setAlpha(1f);
            networkSearchTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeviceInfo(Position position)
    {
        // Each new position refreshes the time label and restarts the shared timer.
        updateTimeLabel();

        if (timer != null)
        {
            timer.cancel();
            timer.start();
        }
        // Speed is shown only when the position has distance > 0 and speed > 0; for example,
        // distance 0 with speed 12 still shows "stopped".
        if (position.getDistance() > 0)
            speedTextView.setText(position.getSpeed() > 0 ? position.getSpeed() + Utility.getTrans(R.string.kmh) : Utility.getTrans(R.string.stopped));
        else
            speedTextView.setText(Utility.getTrans(R.string.stopped));

        // 15 is treated as a full gauge and the fraction is capped at 1; for example, 12.6 gives
        // 0.84, and 16 gives 1.0.
        drawView.setProgress(Math.min(1.0f, position.getVoltage() / 15.0f));
        // The decimal point is shown as "/"; for example, 12.6 is displayed as "12/6".
        batteryTextView.setText(String.valueOf(position.getVoltage()).replace(".", "/"));

        // Door and engine flags count as on only when equal to 1; the four combinations choose
        // among four car images.
        boolean door = position.getDoorstatus() == 1;
        boolean engine = position.getEnginestatus() == 1;
        int imageID;
        if (door && engine)
            imageID = R.drawable.car_door_light_on;
        else if (!door && engine)
            imageID = R.drawable.car_light_on;
        else if (door)
            imageID = R.drawable.car_door;
        else
            imageID = R.drawable.car;
        carImageView.setImageResource(imageID);

        // Only GSM levels 1 to 5 and GPS levels 0 to 5 change the icons; any other value leaves
        // the previous image in place.
        switch (position.getGsm())
        {
            case 1:
                gsmImageView.setImageResource(R.drawable.gsm_1);
                break;
            case 2:
                gsmImageView.setImageResource(R.drawable.gsm_2);
                break;
            case 3:
                gsmImageView.setImageResource(R.drawable.gsm_3);
                break;
            case 4:
                gsmImageView.setImageResource(R.drawable.gsm_4);
                break;
            case 5:
                gsmImageView.setImageResource(R.drawable.gsm_5);
                break;
        }
        switch (position.getGps())
        {
            case 0:
                gpsImageView.setImageResource(R.drawable.gps_0);
                break;
            case 1:
                gpsImageView.setImageResource(R.drawable.gps_1);
                break;
            case 2:
                gpsImageView.setImageResource(R.drawable.gps_2);
                break;
            case 3:
                gpsImageView.setImageResource(R.drawable.gps_3);
                break;
            case 4:
                gpsImageView.setImageResource(R.drawable.gps_4);
                break;
            case 5:
                gpsImageView.setImageResource(R.drawable.gps_5);
                break;
        }
        if (position.isOverspeed())
            overspeedImageView.setImageResource(R.drawable.overspeed_on);
        else
            overspeedImageView.setImageResource(R.drawable.overspeed_off);

        if (position.isGeofence())
            geofenceImageView.setImageResource(R.drawable.geofence_on);
        else
            geofenceImageView.setImageResource(R.drawable.geofence_off);

        // Each position carries its own service configs, so the reminder list is rebuilt on every
        // update.
        fillServiceSlideshow(position.getPmconfigs());

        // A closed websocket is reopened whenever a position is shown.
        if (!SocketController.getInstance().isOpen())
            SocketController.getInstance().connectWebSocket(getContext());
    }

    private void initViews(ViewGroup view)
    {
        // Binds every view field; this must run before goOnline, goOffline or showDeviceInfo touch
        // them.
        powerOffImageView = (ImageView) view.findViewById(R.id.powerOffImageView);
        powerOffLayout = (RelativeLayout) view.findViewById(R.id.powerOffLayout);
        powerOnImageView = (ImageView) view.findViewById(R.id.powerOnImageView);
        powerOnLayout = (RelativeLayout) view.findViewById(R.id.powerOnLayout);
        carImageView = (ImageView) view.findViewById(R.id.carImageView);
        carAvatarLayout = (RelativeLayout) view.findViewById(R.id.carAvatarLayout);
        batteryLayout = (LinearLayout) view.findViewById(R.id.batteryLayout);
        batteryTextView = (TextView) view.findViewById(R.id.batteryTextView);
        speedTextView = (TextView) view.findViewById(R.id.speed);
        lastupdateTextView = (TextView) view.findViewById(R.id.time_txt);
        networkSearchTextView = (TextView) view.findViewById(R.id.networkSearchTextView);
        deviceNameTextView = (TextView) view.findViewById(R.id.device_name);
        drawView = (DrawView) view.findViewById(R.id.battery_fill);
        serviceNameTextView = (TextView) view.findViewById(R.id.serviceNameTextView);
        logoTextView = (TextView) view.findViewById(R.id.logo);

        Typeface myFont = ResourcesCompat.getFont(getContext(), R.font.federation);
        logoTextView.setTypeface(myFont);
        logoTextView.setText(Cache.ENNAME);
        // Names of 6 or more characters shrink the logo text to 20 minus half the length in dip,
        // using integer division; for example, 7 characters give 17 dip and 8 give 16. Shorter
        // names keep the layout size.
        if (Cache.ENNAME.length() >= 6)
            logoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 - Cache.ENNAME.length() / 2);

        gsmImageView = (ImageView) view.findViewById(R.id.gsmlevel);
        gpsImageView = (ImageView) view.findViewById(R.id.gpslevel);
        overspeedImageView = (ImageView) view.findViewById(R.id.overspeed);
        geofenceImageView = (ImageView) view.findViewById(R.id.geofence);
        locationTab = (LinearLayout) getActivity().findViewById(R.id.mapTab);
        serviceListView = (ListView) view.findViewById(R.id.service_list);

        // A tap on the speed opens a chart of the day's speeds; an empty list shows a no-data
        // toast instead. isAdded keeps late responses from using a detached fragment.
        speedTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Cache.api.getDailySpeed(Cache.getDefaultImei()).enqueue(new Callback<List<KeyValue>>()
                {
                    @Override
                    public void onResponse(Call<List<KeyValue>> call, Response<List<KeyValue>> response)
                    {
                        if (response.code() == 200 && isAdded())
                            if (response.body().size() > 0)
                                new ChartDialog().showDialog(getContext(),
                                    Utility.getTrans(R.string.speed_chart),
                                    Utility.getTrans(R.string.speed_kmh),
                                    response.body());
                            else
                                MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<List<KeyValue>> call, Throwable t)
                    {
                        if (isAdded())
                            Utility.hideProgressLayout(getContext());
                    }
                });
            }
        });
        serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Service management opens only for master users and not during the tour. It marks
                // the services tab and stacks the services list with the manage screen above it.
                if (!MyTourGuide.getInstance((LaunchActivity) getContext(), false).isActive())
                    if (Cache.isMaster())
                    {
                        ((LaunchActivity) getContext()).onTabClicked(R.id.servicesTab);
                        FragmentHelper.getInstance(getContext()).addToStack(Cache.getServicesFragment());
                        FragmentHelper.getInstance(getContext()).addToStack(ManageServicesFragment.getInstance());
                    } else
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.need_pm_master), Toast.LENGTH_SHORT).show();
            }
        });
        serviceListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                // Snap to the nearest item once scrolling stops
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    View listItem = serviceListView.getChildAt(0);
                    if (listItem != null)
                    {
                        // Example: a first child with top -40 and bottom 30 is more than half
                        // off-screen, since 40 ≥ 30, so the list snaps to the next item; otherwise
                        // it snaps back to this one.
                        if (Math.abs(listItem.getTop()) >= Math.abs(listItem.getBottom()))
                            serviceListView.smoothScrollToPosition(serviceListView.getFirstVisiblePosition() + 1);
                        else
                            serviceListView.smoothScrollToPosition(serviceListView.getFirstVisiblePosition());

                        // The title is taken from the first visible position as read when
                        // scrolling stops.
                        PmConfig pmConfig = ((ServiceAdapter) serviceListView.getAdapter()).getItem(serviceListView.getFirstVisiblePosition());
                        if (!pmConfig.getPmkey().isEmpty())
                        {
                            // The pm key is used as the name of a string resource. getIdentifier
                            // returns 0 when no such resource exists, and the generic text is shown.
                            int stringId = getResources().getIdentifier(pmConfig.getPmkey(), "string", getContext().getPackageName());
                            serviceNameTextView.setText(stringId != 0 ? getString(stringId) : Utility.getTrans(R.string.service_reminder));
                        } else
                            serviceNameTextView.setText(Utility.getTrans(R.string.service_reminder));

                        // The countdown fires only once, so this restart is what keeps the
                        // slideshow looping. Each automatic scroll in onFinish ends in
                        // SCROLL_STATE_IDLE, which lands here and schedules the next advance 10
                        // seconds later. Without a default device there is no countdown.
                        if (nextPmTimer != null)
                        {
                            nextPmTimer.cancel();
                            nextPmTimer.start();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2)
            {

            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    private void updateDashboard()
    {
        // Offline, or on any failure, the list falls back to the single placeholder item; online
        // with no default device, nothing happens.
        if (Cache.isInternetAccess)
        {
            if (Cache.defaultDevice != null)
            {
                Log.e("DashboardFragment", "getDeviceInfo");
                Cache.api.getLastPosition(Cache.getDefaultImei()).enqueue(new Callback<Position>()
                {
                    @Override
                    public void onResponse(Call<Position> call, Response<Position> response)
                    {
                        if (response.code() == 200)
                        {
                            // The returned position is tagged with the default IMEI and saved
                            // locally before it becomes the device's position.
                            response.body().setImei(Cache.getDefaultImei());
                            response.body().save();

                            Cache.defaultDevice.setPosition(response.body());
                            // The master flag is stored on the device as the string "true" or
                            // "false", taken from the position response.
                            Cache.defaultDevice.setIsmaster(response.body().ismaster() ? "true" : "false");
                            Cache.defaultDevice.save();

                            // Marks the time as the dashboard's own refresh, the same stamp the
                            // listener path sets, so the time label's click waits another minute.
                            Cache.lastPositionUpdate = System.currentTimeMillis();
                            showDeviceInfo(response.body());
                        } else
                            fillServiceSlideshow(null);
                    }

                    @Override
                    public void onFailure(Call<Position> call, Throwable t)
                    {
                        Utility.hideProgressLayout(getContext());
                        fillServiceSlideshow(null);
                    }
                });
            }
        } else
            fillServiceSlideshow(null);
    }

    public static void updateTimeLabel()
    {
        // Uses the label last bound by initViews, so it can be called statically from elsewhere.
        updateTimeLabel(lastupdateTextView);
    }

    /**
     * The same label written to the given view; the map tab shows it too.
     */
    public static void updateTimeLabel(TextView lastupdateTextView)
    {
        // Nothing changes without a position or with a fix time of 0.
        if (Cache.defaultDevice != null && Cache.defaultDevice.getPosition() != null)
            if (Cache.defaultDevice.getPosition().getFixtime() != 0)
            {
                // Seconds since the fix, since the fix time is compared with the current time in
                // seconds; for example, a fix from 2 hours ago gives 7200.
                long diff = (new Date().getTime() / 1000) - Cache.defaultDevice.getPosition().getFixtime();
                // Up to one hour shows green, up to one day yellow, and older red; 7200 seconds is
                // therefore yellow.
                if (diff <= 60 * 60)
                    lastupdateTextView.setTextColor(Color.GREEN);
                else if (diff <= 60 * 60 * 24)
                    lastupdateTextView.setTextColor(Color.YELLOW);
                else
                    lastupdateTextView.setTextColor(Color.RED);

                lastupdateTextView.setText(Utility.getTrans(R.string.car_state_in) + Utility.formatRelativeString(diff));
            }
    }

    private void fillServiceSlideshow(ArrayList<PmConfig> pmConfigs)
    {
        // Responses can arrive after the fragment detaches; with no context, the update is
        // skipped.
        if (getContext() != null)
        {
            TextView badge = view.findViewById(R.id.serviceCountTextView);
            // An empty or null list becomes one placeholder with an empty key, so the adapter
            // always has an item and pos below stays valid.
            if (pmConfigs == null || pmConfigs.size() == 0)
            {
                pmConfigs = new ArrayList<>();
                pmConfigs.add(new PmConfig(0, 0, 0, 0, 0, ""));
            }
            // Keep only the first config for each key
            ListIterator<PmConfig> listIterator = pmConfigs.listIterator();
            ArrayList<String> pmKeys = new ArrayList<>();

            // For example, keys [oil, tire, oil] leave [oil, tire]; removing through the iterator
            // is what allows changes to the list while walking it.
            while (listIterator.hasNext())
            {
                PmConfig pmConfig = listIterator.next();
                if (!pmKeys.contains(pmConfig.getPmkey()))
                    pmKeys.add(pmConfig.getPmkey());
                else listIterator.remove();
            }

            ServiceAdapter adapter = new ServiceAdapter(pmConfigs, getContext());
            // Keeps the current slide across a refresh, clamped to the new size; for example,
            // position 3 with a new list of 2 items becomes 1.
            int pos = serviceListView.getFirstVisiblePosition();
            pos = Math.max(pos, 0);
            pos = pos >= pmConfigs.size() ? pmConfigs.size() - 1 : pos;

            serviceListView.setAdapter(adapter);
            serviceListView.setSelection(pos);
            PmConfig pmConfig = pmConfigs.get(pos);
            // As in the scroll listener, the key names a string resource when one exists; the
            // placeholder's empty key shows the generic text.
            if (!pmConfig.getPmkey().isEmpty())
            {
                int stringId = getResources().getIdentifier(pmConfig.getPmkey(), "string", getContext().getPackageName());
                serviceNameTextView.setText(stringId != 0 ? getString(stringId) : Utility.getTrans(R.string.service_reminder));
            } else
                serviceNameTextView.setText(Utility.getTrans(R.string.service_reminder));

            int expiredServices = 0;
            for (PmConfig model : pmConfigs)
            {
                // Remaining time in seconds is floored to whole days and remaining odometer is
                // ceiled to kilometres; for example, 3600 s gives 0 days and 500 gives 1 km.
                long days = (long) Math.floor(model.getRemtime() / (24 * 60.0 * 60));
                long kms = (long) Math.ceil(model.getRemodometer() / 1000.0);
                // A service counts as expired only when its threshold is enabled (> 0) and its
                // remainder is 0 or less. The placeholder has zero thresholds and is never
                // counted. For example, an odometer of -200 ceils to 0 and counts.
                if ((model.getTimethreshold() > 0 && days <= 0) || (model.getOdometerthreshold() > 0 && kms <= 0))
                    expiredServices++;
            }
            // The badge shows the expired count and is hidden, keeping its space, when the count
            // is zero.
            if (expiredServices > 0)
            {
                badge.setText(String.valueOf(expiredServices));
                badge.setVisibility(View.VISIBLE);
            } else
                badge.setVisibility(View.INVISIBLE);

            // Restarts the 10-second advance so that a freshly set adapter gets a full interval.
            if (nextPmTimer != null)
            {
                nextPmTimer.cancel();
                nextPmTimer.start();
            }
        }
    }

    private void showNeedAgreementDialog()
    {
        MyAlertDialog alert = new MyAlertDialog(getContext());
        // The title includes Cache.FANAME and is reused as the text passed to the SMS intent when
        // the user agrees.
        final String title = Utility.getTransWithParams(R.string.poweroff_obligation, Cache.FANAME);
        alert.setTitle(title);
        alert.setMessage(Utility.getTransWithParams(R.string.obligation_info, Utility.getDomainName()));
        alert.setPositiveButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Any exception from opening the SMS intent is only printed; the user sees no
                    // message.
                    SMSProtocol.showSMSIntent(getContext(), title);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }, Utility.getTrans(R.string.i_agree));
        alert.setNegativeButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }

        }, Utility.getTrans(R.string.i_disagree));
        alert.show();
    }

    private void getVoltageChart()
    {
        // Same flow as the speed chart: a 200 response with data opens the chart, an empty list
        // shows a toast, and a failure hides the progress layout.
        Cache.api.getDailyVoltage(Cache.getDefaultImei()).enqueue(new Callback<List<KeyValue>>()
        {
            @Override
            public void onResponse(Call<List<KeyValue>> call, Response<List<KeyValue>> response)
            {
                if (response.code() == 200 && isAdded())
                    if (response.body().size() > 0)
                        new ChartDialog().showDialog(getContext(),
                                Utility.getTrans(R.string.voltage_chart),
                                Utility.getTrans(R.string.voltage_volt),
                                response.body());
                    else
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<List<KeyValue>> call, Throwable t)
            {
                if (isAdded())
                    Utility.hideProgressLayout(getContext());
            }
        });
    }

    /**
     * The positive button sends "poweroff" and the negative button sends "forcepoweroff".
     * recentCommandSent is passed through as the flag that requests the extra confirmation.
     */
    private void showPowerOffDialog(final boolean recentCommandSent)
    {
        // Offers two power-off modes; the labels low_speed and on_demand sit on the positive and
        // negative buttons.
        MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());
        myAlertDialog.setTitle(Utility.getTrans(R.string.select_poweroff));
        myAlertDialog.setMessage(Utility.getTrans(R.string.poweroff_info));
        myAlertDialog.setPositiveButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showConfirmPowerStateDialog("poweroff", recentCommandSent);
            }

        }, Utility.getTrans(R.string.low_speed));
        myAlertDialog.setNegativeButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showConfirmPowerStateDialog("forcepoweroff", recentCommandSent);
            }

        }, Utility.getTrans(R.string.on_demand));
        // Cancel closes the choice without sending anything.
        myAlertDialog.setCancelButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }

        });

        myAlertDialog.show();
    }

    private void showConfirmPowerStateDialog(final String type, boolean recentCommandSent)
    {
        // The extra warning appears only when a recent command was reported and the device is
        // online; otherwise the command goes out at once.
        if (recentCommandSent && Cache.isInternetAccess)
        {
            final MyAlertDialog alert = new MyAlertDialog(getContext());
            if(type.equals("poweron"))
            {
                alert.setTitle(Utility.getTrans(R.string.recent_poweron_info));
                alert.setMessage(Utility.getTrans(R.string.recent_poweron_confirm));
            }
            else
            {
                alert.setTitle(Utility.getTrans(R.string.recent_poweroff_info));
                alert.setMessage(Utility.getTrans(R.string.recent_poweroff_confirm));
            }
            alert.setPositiveButton(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only this positive button sends; the negative button drops the command.
                    sendCommand(type);
                }
            }).setNegativeButton(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                }
            });
            alert.show();
        }
        else
            sendCommand(type);
    }

    private void sendCommand(String key)
    {
        // Online, the command is posted with an empty third argument; offline, the same key goes
        // to the SMS confirmation instead.
        if (Cache.isInternetAccess)
            Cache.api.addCommand(Cache.getDefaultImei(), key, "").enqueue(new Callback<Empty>()
            {
                @Override
                public void onResponse(Call<Empty> call, Response<Empty> response)
                {
                    // 204 No Content means the server accepted the command. A 400 goes through the
                    // same error-body parsing as showFirstPowerDialog.
                    if (response.code() == 204)
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.command_received), Toast.LENGTH_LONG).show();
                    else if (response.code() == 400 && isAdded())
                    {
                        try
                        {
                            ResponseBody errorBody = response.errorBody();
                            MediaType contentType = errorBody.contentType();
                            String errorString = errorBody.string();
                            ir.ralvitra.ontime.core.model.Error apiErr = Cache.retrofit.<ir.ralvitra.ontime.core.model.Error>responseBodyConverter(ir.ralvitra.ontime.core.model.Error.class, new Annotation[0]).convert(ResponseBody.create(contentType, errorString));
                            if (apiErr.getMessage().equals("NEED_AGREEMENT"))
                                showNeedAgreementDialog();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Empty> call, Throwable t)
                {
                    // A network failure only hides the progress layout; no retry and no SMS
                    // fallback follow.
                    Utility.hideProgressLayout(getContext());
                }
            });
        else
            showSMSDialog(getContext(), key);
    }

    /**
     * The SMS goes to Cache.SMS_NUMBER using the default device's serial. Any exception is printed
     * and shown as an SMS error.
     */
    static void showSMSDialog(final Context context, final String key)
    {
        // Static and given a Context, so it depends only on that context and the Cache fields, not
        // on this fragment's state.
        MyAlertDialog myAlertDialog = new MyAlertDialog(context);
        myAlertDialog.setTitle(Utility.getTrans(R.string.send_sms_confirm));
        myAlertDialog.setMessage(Utility.getTransWithParams(R.string.send_sms_info, Utility.getDomainName()));
        myAlertDialog.setPositiveButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Reads Cache.defaultDevice when the user confirms, not when the dialog opens.
                    SMSProtocol.sendCommand(Cache.defaultDevice.getSerial(), key, Cache.SMS_NUMBER, context);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_send_error), Toast.LENGTH_LONG).show();
                }
            }

        }).setNegativeButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }

        }).show();
    }
}
