/*
 * Runs the map tab around one GoogleMap that exists only after getMapAsync delivers it. Two modes
 * share that map. In live mode, vehicleMarker follows each position pushed by the default device's
 * listener. In history mode, drawHistory clears the map and nulls vehicleMarker, so live positions
 * no longer move it. A tap on the vehicle tab resets the marker and returns to live mode. History
 * redraws, events and the report all read historyStart and historyEnd, which only HistoryDialog
 * sets; until then, the events dialog only stores thresholds and the report shows no data.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.LocationController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Address;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Event;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.core.model.Positions;
import ir.ralvitra.ontime.core.model.Stop;
import ir.ralvitra.ontime.core.model.Summary;
import ir.ralvitra.ontime.core.model.SummaryReport;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.Timer;
import ir.ralvitra.ontime.ui.dialog.ErrorDialog;
import ir.ralvitra.ontime.ui.dialog.HistoryDialog;
import ir.ralvitra.ontime.ui.dialog.MapEventsDialog;
import ir.ralvitra.ontime.ui.dialog.SelectMapDialog;
import ir.ralvitra.ontime.ui.dialog.SelectNavigationDialog;
import ir.ralvitra.ontime.ui.dialog.ShowReportDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The map tab: the default device's location, its history route with stops and events, the map
 * type, navigation to the vehicle and the summary of the history range. The dialogs hand their
 * choices back through their public buttons and getters.
 */
public class MapFragment extends Fragment
{
    private View view;
    private MapView mapView;
    /**
     * Null until onMapReady. setMapType, showVehicleLocation and showUserLocation return early
     * while it is null.
     */
    private GoogleMap map;
    /**
     * Null while the map shows a history route, where live positions leave the map as it is.
     */
    private Marker vehicleMarker;
    /**
     * The user's own position during navigation. Each map.clear() removes it from the map, so the
     * code nulls this field alongside.
     */
    private Marker userMarker;
    private TextView addressTextView;
    /**
     * Static so the static updateTimeLabel can reach it, as in DashboardFragment.
     */
    private static TextView lastupdateTextView;
    /**
     * Created only when a default device exists at attach, so each use checks for null first.
     */
    private Timer timer;
    /**
     * Text of an SMS getgps result, shown once with the vehicle's location.
     */
    private String getGpsResult;
    /**
     * The history range in epoch seconds; 0 until one is chosen in HistoryDialog.
     */
    private long historyStart, historyEnd;
    /**
     * The last route drawn. It also decides whether live positions redraw the vehicle, and
     * loadEvents searches it to place event markers. Only a non-empty answer replaces it and
     * nothing empties it, so once a route has loaded it stays non-empty.
     */
    private List<Position> historyPositions = new ArrayList<>();

    /**
     * showVehicleTab shows the stored text in a dialog and then sets it back to null.
     */
    public void setGetGpsResult(String getGpsResult)
    {
        this.getGpsResult = getGpsResult;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Without a default device at attach, neither the position listener nor the timer is set
        // up.
        if (Cache.defaultDevice != null)
        {
            Cache.defaultDevice.setDeviceUpdateListener(new Device.OnDeviceUpdate()
            {
                @Override
                public void onDeviceNameUpdate(String name)
                {

                }

                @Override
                public void onPowerStateUpdate(Boolean powerState)
                {

                }

                @Override
                public void onPositionUpdate(Position position)
                {
                    // Stamps the newest position's arrival in milliseconds since the epoch.
                    Cache.lastPositionUpdate = System.currentTimeMillis();
                    // The first position may come after the map: it shows the vehicle then.
                    if (vehicleMarker != null || historyPositions.isEmpty())
                        showVehicleLocation();
                }

                @Override
                public void onProtectionModeUpdate(Boolean mode)
                {

                }
            });

            // Started here and again in onStart; onPause and onDetach cancel it.
            timer = Timer.getInstance(60000, 60000, context, Timer.TYPE_UPDATEMAP);
            timer.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((LaunchActivity) getActivity()).showTabLayout();
        view = inflater.inflate(R.layout.fragment_map, null);
        // Each new view overwrites this static, so updateTimeLabel writes to the latest layout.
        lastupdateTextView = view.findViewById(R.id.time_txt);
        addressTextView = view.findViewById(R.id.address_txt);
        // Markers of an earlier view belong to its map.
        vehicleMarker = null;
        userMarker = null;

        view.findViewById(R.id.vehicleLocationTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Offline, a tap asks the car for its position by SMS; its answer SMS comes back
                // through LaunchActivity, which clicks this tab with the result set.
                if (!Cache.isInternetAccess && getGpsResult == null)
                    DashboardFragment.showSMSDialog(getContext(), "getgps");
                // Runs online and offline alike. It shows the cached position if there is one and
                // the SMS result if one is set.
                showVehicleTab();
            }
        });

        view.findViewById(R.id.historyTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHistoryDialog();
            }
        });

        view.findViewById(R.id.eventsTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEventsDialog();
            }
        });

        view.findViewById(R.id.mapTypeTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMapTypeDialog();
            }
        });

        view.findViewById(R.id.navigationTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNavigationDialog();
            }
        });

        view.findViewById(R.id.reportTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showReport();
            }
        });

        mapView = view.findViewById(R.id.map);
        // MapView needs lifecycle calls passed to it. onCreate takes the saved state, and onResume
        // is called at once so the map can start rendering.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // Until this callback runs, showVehicleTab only handles the SMS result. Once it runs, the
        // stored map type is applied and the vehicle is shown.
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map = googleMap;
                setMapType(Cache.defaultMap);
                showVehicleTab();
            }
        });
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshes the label whenever the tab becomes visible, and restarts a timer cancelled by
        // onPause.
        updateTimeLabel();
        if (timer != null)
            timer.start();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Shows the vehicle again after a history route, and an SMS getgps result once.
     */
    private void showVehicleTab()
    {
        if (map != null)
        {
            // A null marker makes showVehicleLocation clear the map, which removes any history
            // route, and add a fresh marker.
            vehicleMarker = null;
            showVehicleLocation();
        }
        if (getGpsResult != null)
        {
            new ShowReportDialog().showDialog(getActivity(), getGpsResult);
            // Set back to null so the same SMS result is shown only once.
            getGpsResult = null;
        }
    }

    /**
     * Puts the vehicle's marker on its position, or moves the marker that is there, and centres
     * the camera on it. Without a position nothing is shown.
     */
    private void showVehicleLocation()
    {
        // Returns early without a map or a cached position; the label, timer and address then stay
        // as they were.
        Position position = Cache.devicePosition();
        if (map == null || position == null)
            return;
        LatLng latLng = new LatLng(position.getLat(), position.getLon());
        // A null marker means a fresh start. map.clear() also removes route, stop and user
        // markers, so userMarker is nulled with it.
        if (vehicleMarker == null)
        {
            map.clear();
            userMarker = null;
            vehicleMarker = map.addMarker(new MarkerOptions().position(latLng).title(Cache.defaultDevice.getName()));
        } else
            vehicleMarker.setPosition(latLng);
        // Zoom 15 on every call, so the camera follows the vehicle on each live update.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        updateTimeLabel();
        // Restarts the periodic timer, so its interval counts from the latest data.
        if (timer != null)
        {
            timer.cancel();
            timer.start();
        }

        // The address is fetched again for every update, by position id. isAdded keeps a reply
        // that arrives after the fragment has left from touching its views.
        Cache.api.getAddress(position.getPositionid()).enqueue(new Callback<Address>()
        {
            @Override
            public void onResponse(Call<Address> call, Response<Address> response)
            {
                if (response.code() == 200 && isAdded())
                    addressTextView.setText(response.body().getAddress());
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t)
            {
                if (isAdded())
                    Utility.hideProgressLayout(getContext());
            }
        });
    }

    /**
     * Same label as the dashboard's, written to the most recently created map layout.
     */
    public static void updateTimeLabel()
    {
        // Passes whichever text view was stored last to the dashboard's method, which formats the
        // label.
        DashboardFragment.updateTimeLabel(lastupdateTextView);
    }

    private void showHistoryDialog()
    {
        final HistoryDialog historyDialog = new HistoryDialog();
        historyDialog.showDialog(getActivity());
        // setOnClickListener replaces any listener already on the dialog's public button, so this
        // one decides what a tap does.
        historyDialog.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both times are turned into seconds, the unit historyStart and historyEnd hold. A
                // nonzero historyStart is what later marks a range as chosen.
                historyStart = Utility.getTimeInSeconds(historyDialog.getStartTime());
                historyEnd = Utility.getTimeInSeconds(historyDialog.getEndTime());
                historyDialog.dismissDialog();
                // false: a plain range pick draws the route and stops only. Events come only
                // through the events dialog.
                loadHistory(false);
            }
        });
    }

    /**
     * The submit rebuilds Cache.selectedEvents in the dialog; here the thresholds are stored and
     * the history range is drawn again with them and with its events.
     */
    private void showEventsDialog()
    {
        final MapEventsDialog eventsDialog = new MapEventsDialog();
        eventsDialog.showDialog(getActivity());
        eventsDialog.setOnClickListner(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Cache.yellowSpeedThreshold = eventsDialog.getLeftValue();
                Cache.redSpeedThreshold = eventsDialog.getRightValue();
                eventsDialog.dismissDialog();
                // Without a chosen range there is nothing to redraw. The new thresholds still
                // colour the next history drawing.
                if (historyStart != 0)
                    loadHistory(true);
            }
        });
    }

    private void loadHistory(final boolean withEvents)
    {
        // Requests the default device's positions, by its IMEI, for the stored range.
        Cache.api.getPositions(Cache.getDefaultImei(), historyStart, historyEnd).enqueue(new Callback<Positions>()
        {
            @Override
            public void onResponse(Call<Positions> call, Response<Positions> response)
            {
                if (response.code() == 200 && isAdded())
                {
                    // A missing or empty list keeps the previous route and historyPositions, and
                    // only shows a no-data toast.
                    if (response.body().getPositions() != null && response.body().getPositions().size() > 0)
                    {
                        historyPositions = response.body().getPositions();
                        drawHistory(historyPositions, response.body().getStops());
                        if (withEvents)
                            loadEvents();
                    } else
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Positions> call, Throwable t)
            {
                if (isAdded())
                {
                    Utility.hideProgressLayout(getContext());
                    new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
                }
            }
        });
    }

    /**
     * Each segment takes the colour of the speed at its end: above the red threshold red, above
     * the yellow one yellow, else green. Stops are marked unless the events filter leaves them out.
     */
    private void drawHistory(List<Position> positions, List<Stop> stops)
    {
        // Also clears the live markers. Nulling vehicleMarker is what stops live positions from
        // redrawing the vehicle while historyPositions is non-empty.
        map.clear();
        vehicleMarker = null;
        userMarker = null;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng previous = null;
        for (Position position : positions)
        {
            LatLng point = new LatLng(position.getLat(), position.getLon());
            bounds.include(point);
            // The first point only starts the line, so n points give n-1 segments. Each is a
            // separate two-point polyline so that each can take its own colour.
            if (previous != null)
            {
                int color;
                // For example, with a yellow threshold of 60 and a red one of 90, speed 95 is red,
                // 90 is yellow because the test is strictly greater, and 60 is green.
                if (position.getSpeed() > Cache.redSpeedThreshold)
                    color = Color.RED;
                else if (position.getSpeed() > Cache.yellowSpeedThreshold)
                    color = Color.YELLOW;
                else
                    color = Color.GREEN;
                map.addPolyline(new PolylineOptions().add(previous, point).color(color).width(8));
            }
            previous = point;
        }

        // A null Cache.selectedEvents shows the stops, as does a selection containing "stops".
        if (stops != null && (Cache.selectedEvents == null || Cache.selectedEvents.contains("stops")))
            for (Stop stop : stops)
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                        .title(Utility.getTrans(R.string.stopped_time) + Utility.formatDuration(String.valueOf(stop.getStoppedduration())))
                        .snippet(Utility.formatDateTime(Utility.SHORT_DATETIME, stop.getStarttime()))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        // Fits every route point with 100 pixels of padding. The form with an explicit 500 by 500
        // size can be used before the map view has been laid out.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 500, 500, 100));
    }

    /**
     * An event is marked at the history position it refers to, and only if its type is selected.
     */
    private void loadEvents()
    {
        Cache.api.getEvents(Cache.getDefaultImei(), historyStart, historyEnd).enqueue(new Callback<List<Event>>()
        {
            @Override
            public void onResponse(Call<List<Event>> call, Response<List<Event>> response)
            {
                // Events carry position ids, not coordinates, so each selected event is matched
                // against historyPositions. An event whose position is not in the route gets no
                // marker, and break stops at the first match. The work grows with events times
                // positions.
                if (response.code() == 200 && isAdded())
                    for (Event event : response.body())
                        if (Cache.selectedEvents.contains(event.getType()))
                            for (Position position : historyPositions)
                                if (position.getPositionid() == event.getPositionid())
                                {
                                    map.addMarker(new MarkerOptions()
                                            .position(new LatLng(position.getLat(), position.getLon()))
                                            .title(getString(getResources().getIdentifier(event.getType().toLowerCase(), "string", getContext().getPackageName())))
                                            .snippet(Utility.formatDateTime(Utility.SHORT_DATETIME, event.getTime()))
                                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
                                    break;
                                }
            }

            @Override
            public void onFailure(Call<List<Event>> call, Throwable t)
            {
                if (isAdded())
                {
                    Utility.hideProgressLayout(getContext());
                    new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
                }
            }
        });
    }

    private void showMapTypeDialog()
    {
        final SelectMapDialog mapDialog = new SelectMapDialog();
        mapDialog.showDialog(getActivity());
        mapDialog.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored in Cache.defaultMap, which onMapReady reads, so a newly created map opens
                // with the same type.
                Cache.defaultMap = mapDialog.getMapType();
                setMapType(Cache.defaultMap);
                mapDialog.dismissDialog();
            }
        });
    }

    /**
     * The dialog's styles on the map's types: streets is the normal map, light the terrain map,
     * dark the hybrid one. Anything else, as the dialog does, counts as streets.
     */
    private void setMapType(String mapType)
    {
        if (map == null)
            return;
        switch (mapType)
        {
            case "satellite":
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "light":
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case "dark":
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    private void showNavigationDialog()
    {
        final SelectNavigationDialog navigationDialog = new SelectNavigationDialog();
        navigationDialog.showDialog(getActivity());
        navigationDialog.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The choice is kept in Cache.navigationType before startNavigation reads it.
                Cache.navigationType = navigationDialog.getnavType();
                navigationDialog.dismissDialog();
                startNavigation();
            }
        });
    }

    /**
     * Walking or driving hands the vehicle's coordinates to a navigation app and shows the user's
     * own position on the map; noNavigation stops the location updates.
     */
    private void startNavigation()
    {
        if (Cache.navigationType.equals("noNavigation"))
        {
            LocationController.getInstance(getContext()).stopUsingGPS();
            if (userMarker != null)
            {
                userMarker.remove();
                userMarker = null;
            }
        } else if (Cache.devicePosition() != null)
        {
            // Location updates keep going to showUserLocation until a later noNavigation choice
            // stops them.
            LocationController.getInstance(getContext()).requestLocation(new LocationController.LocationInterface()
            {
                @Override
                public void onUpdate(Location location)
                {
                    showUserLocation(location);
                }
            });
            Position position = Cache.devicePosition();
            // mode w is walking and d is driving.
            Uri uri = Uri.parse("google.navigation:q=" + position.getLat() + "," + position.getLon()
                    + "&mode=" + (Cache.navigationType.equals("walking") ? "w" : "d"));
            try
            {
                // If no app handles the URI, the exception is only logged, and the user's marker
                // still updates.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void showUserLocation(Location location)
    {
        // Location callbacks can come after the fragment has left or before the map exists, hence
        // both checks.
        if (map == null || !isAdded())
            return;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // After a map.clear() elsewhere, userMarker is null, so the next location adds a new
        // marker.
        if (userMarker == null)
            userMarker = map.addMarker(new MarkerOptions().position(latLng)
                    .title(Utility.getTrans(R.string.map_my_location))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        else
            userMarker.setPosition(latLng);
    }

    /**
     * The summary of the chosen history range: distance, speeds, moving and stopped time.
     */
    private void showReport()
    {
        // With no range chosen, the same no-data toast is shown as for an empty answer.
        if (historyStart == 0)
        {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }
        Cache.api.getSummaryReport(Cache.getDefaultImei(), historyStart, historyEnd, 1).enqueue(new Callback<SummaryReport>()
        {
            @Override
            public void onResponse(Call<SummaryReport> call, Response<SummaryReport> response)
            {
                if (response.code() == 200 && isAdded())
                {
                    if (response.body().getSummary() != null && response.body().getSummary().size() > 0)
                    {
                        // Only the first summary entry is shown.
                        Summary summary = response.body().getSummary().get(0);
                        String text;
                        // Below 1000 m the distance is shown in meters, from 1000 m in kilometers.
                        if (summary.getDistance() < 1000)
                            text = Utility.getTrans(R.string.distance_gone) + summary.getDistance() + Utility.getTrans(R.string.meter);
                        else
                            text = Utility.getTrans(R.string.distance_gone) + summary.getDistance() / 1000.0 + Utility.getTrans(R.string.kilometer);
                        text += "\n" + Utility.getTrans(R.string.max_speed) + summary.getMaxspeed() + Utility.getTrans(R.string.kmh);
                        text += "\n" + Utility.getTrans(R.string.average_speed) + summary.getAvgspeed() + Utility.getTrans(R.string.kmh);
                        // Both durations are passed to formatDuration as strings.
                        text += "\n" + Utility.getTrans(R.string.moving_time) + Utility.formatDuration(String.valueOf(summary.getMovingduration()));
                        text += "\n" + Utility.getTrans(R.string.stopped_time) + Utility.formatDuration(String.valueOf(summary.getStoppedduration()));
                        new ShowReportDialog().showDialog(getActivity(), text);
                    } else
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SummaryReport> call, Throwable t)
            {
                // As in the other callbacks, isAdded keeps a late failure from using a fragment
                // that has left.
                if (isAdded())
                {
                    Utility.hideProgressLayout(getContext());
                    new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
                }
            }
        });
    }
}
