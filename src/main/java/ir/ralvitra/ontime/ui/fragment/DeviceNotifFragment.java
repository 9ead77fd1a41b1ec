/*
 * Shows and edits the default device's alert settings and its single circular geofence, keeping a
 * copy on the shared cache's default device. When the view is created, the form is filled from the
 * cached settings, which are fetched from the server first if none are cached. The save button
 * asks for confirmation, then validates the form, builds a settings object and sends it only if it
 * differs from the cache; the cache is updated on a 204. Tapping the geofence row loads the first
 * geofence from the server when none is cached, then opens a map dialog. In that dialog, map taps
 * and a seek bar edit working copies of the center and radius; OK commits them and either saves
 * the circle or deletes the stored geofence if the circle was cleared. The fragment's lifecycle
 * calls are forwarded to the dialog's MapView while it exists.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.internal.LinkedTreeMap;
import com.google.maps.android.SphericalUtil;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.DeviceNotif;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.Geofence;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceNotifFragment extends Fragment {

    private LinearLayout geofenceLayout;
    private EditText maxSpeedEditText;
    private EditText minVoltageEditText;
    private AppCompatCheckBox alarmBurglarCheckbox;
    private AppCompatCheckBox batteryDisconnectedCheckbox;
    private AppCompatCheckBox duePmsCheckbox;
    private AppCompatCheckBox engineoffCheckbox;
    private AppCompatCheckBox engineonCheckbox;
    private AppCompatCheckBox idlingCheckbox;
    private AppCompatCheckBox geofenceEnterCheckbox;
    private AppCompatCheckBox geofenceExitCheckbox;
    private AppCompatCheckBox lowvoltageCheckbox;
    private AppCompatCheckBox overpseedCheckbox;
    private AppCompatCheckBox unplugCheckbox;
    private AppCompatCheckBox towingCheckbox;

    /**
     * Non-null only while a geofence dialog is open: fillGeofence sets it and the dialog's dismiss
     * listener destroys it and sets it back to null.
     */
    private MapView mapView;
    private GoogleMap map;

    /**
     * Committed geofence values, with the radius in meters: fillGeofence sets them from the cache
     * or a fallback, OK overwrites them from the working copies, and initGeofence reads them.
     */
    private int radius;
    private LatLng centerPoint;

    /**
     * Working copies edited by the seek bar and by map taps; they reach radius and centerPoint
     * only on OK, so Cancel leaves the committed values untouched.
     */
    private int tempRadius;
    private LatLng tempCenterPoint;

    /**
     * Circle on the current dialog's map; null means no circle, which OK treats as a request to
     * delete the stored geofence.
     */
    private Circle geofencezone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view, so the view is returned unattached for the fragment to
        // add.
        View view = inflater.inflate(R.layout.fragment_device_notif, null);

        ImageButton back_btn = view.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is routed through the host's back handling only when the host is
                // LaunchActivity; with any other host the tap does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        bindViews(view, savedInstanceState);

        // Fetches only when a default device exists and has no cached settings; otherwise the form
        // is filled at once from the cache. On the fetch path the fields are filled later, from
        // the callback.
        if (Cache.defaultDevice != null && Cache.defaultDevice.getDeviceNotif() == null) {
            Call<HashMap> getDeviceNotifs = Cache.api.getDeviceNotifs(Cache.getDefaultImei());
            getDeviceNotifs.enqueue(new Callback<HashMap>() {
                @Override
                public void onResponse(Call<HashMap> call, Response<HashMap> response) {
                    if (response.code() == 200) {
                        // With a raw HashMap body, the nested "notifs" JSON object arrives as a
                        // Gson LinkedTreeMap. Numbers arrive as doubles, which is why they are
                        // parsed as doubles and then cast, for example 120.0 becomes 120.
                        // Boolean.valueOf yields true only for the text "true", ignoring case.
                        LinkedTreeMap hashMap = (LinkedTreeMap) response.body().get("notifs");
                        if (hashMap != null) {
                            DeviceNotif deviceNotif = new DeviceNotif();
                            deviceNotif.setImei(Cache.getDefaultImei());
                            deviceNotif.setAlarmburglar(Boolean.valueOf(hashMap.get("alarmburglar").toString()));
                            deviceNotif.setBatterydisconnected(Boolean.valueOf(hashMap.get("batterydisconnected").toString()));
                            deviceNotif.setDuepms(Boolean.valueOf(hashMap.get("duepms").toString()));
                            deviceNotif.setEngineoff(Boolean.valueOf(hashMap.get("engineoff").toString()));
                            deviceNotif.setEngineon(Boolean.valueOf(hashMap.get("engineon").toString()));
                            deviceNotif.setGeofenceenter(Boolean.valueOf(hashMap.get("geofenceenter").toString()));
                            deviceNotif.setGeofenceexit(Boolean.valueOf(hashMap.get("geofenceexit").toString()));
                            deviceNotif.setIdling(Boolean.valueOf(hashMap.get("idling").toString()));
                            deviceNotif.setLowvoltage(Boolean.valueOf(hashMap.get("lowvoltage").toString()));
                            deviceNotif.setOverspeed(Boolean.valueOf(hashMap.get("overspeed").toString()));
                            deviceNotif.setTowing(Boolean.valueOf(hashMap.get("towing").toString()));
                            deviceNotif.setUnplug(Boolean.valueOf(hashMap.get("unplug").toString()));
                            deviceNotif.setMaxspeed((int) Double.parseDouble(hashMap.get("maxspeed").toString()));
                            // The server's value is stored as is; fillField divides it by 1000 for
                            // display.
                            deviceNotif.setMinvoltage(Double.parseDouble(hashMap.get("minvoltage").toString()));

                            Cache.defaultDevice.setDeviceNotif(deviceNotif);
                            fillField(Cache.defaultDevice.getDeviceNotif());
                        }
                        // The device is saved on every 200, even when the body has no "notifs"
                        // object and nothing was changed.
                        Cache.defaultDevice.save();
                    } else {
                        // fillField ignores null, so when nothing is cached the fields keep their
                        // layout defaults.
                        fillField(Cache.defaultDevice.getDeviceNotif());
                    }
                }

                @Override
                public void onFailure(Call<HashMap> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                    fillField(Cache.defaultDevice.getDeviceNotif());
                }
            });
        } else {
            fillField(Cache.defaultDevice.getDeviceNotif());
        }

        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button runs setNotifs; the negative button's listener is
                // empty.
                final MyAlertDialog dialog = new MyAlertDialog(getContext());
                dialog.setTitle(Utility.getTrans(R.string.save_alerts_confirm));
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setNotifs();
                    }
                })
                        .setNegativeButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .show();

            }
        });

        return view;
    }

    private void setNotifs() {
        // The cached settings are what the server last took; the form values replace them only
        // once the server accepts them.
        DeviceNotif oldDeviceNotif = Cache.defaultDevice.getDeviceNotif();
        final DeviceNotif deviceNotif = initDeviceNotifs();

        // A request is sent only when the form is valid and either nothing is cached or at least
        // one value differs. Doubles are compared exactly: a cached minvoltage of 12500 is shown
        // as 12 and read back as 12000.0, so it counts as a change even if the field was not
        // touched.
        if (deviceNotif != null && (oldDeviceNotif == null ||
                deviceNotif.isAlarmburglar() != oldDeviceNotif.isAlarmburglar() ||
                deviceNotif.isBatterydisconnected() != oldDeviceNotif.isBatterydisconnected() ||
                deviceNotif.isDuepms() != oldDeviceNotif.isDuepms() ||
                deviceNotif.isEngineoff() != oldDeviceNotif.isEngineoff() ||
                deviceNotif.isEngineon() != oldDeviceNotif.isEngineon() ||
                deviceNotif.isGeofenceenter() != oldDeviceNotif.isGeofenceenter() ||
                deviceNotif.isGeofenceexit() != oldDeviceNotif.isGeofenceexit() ||
                deviceNotif.isIdling() != oldDeviceNotif.isIdling() ||
                deviceNotif.isLowvoltage() != oldDeviceNotif.isLowvoltage() ||
                deviceNotif.isOverspeed() != oldDeviceNotif.isOverspeed() ||
                deviceNotif.isTowing() != oldDeviceNotif.isTowing() ||
                deviceNotif.isUnplug() != oldDeviceNotif.isUnplug() ||
                deviceNotif.getMaxspeed() != oldDeviceNotif.getMaxspeed() ||
                deviceNotif.getMinvoltage() != oldDeviceNotif.getMinvoltage())) {

            // The arguments are positional and follow the setDeviceNotifs parameter order, not the
            // order of the comparisons above.
            Call<Empty> request = Cache.api.setDeviceNotifs(Cache.getDefaultImei(), deviceNotif.getMinvoltage(),
                    deviceNotif.isLowvoltage(), deviceNotif.getMaxspeed(), deviceNotif.isOverspeed(),
                    deviceNotif.isTowing(), deviceNotif.isGeofenceenter(), deviceNotif.isGeofenceexit(),
                    deviceNotif.isDuepms(), deviceNotif.isEngineon(), deviceNotif.isEngineoff(),
                    deviceNotif.isBatterydisconnected(), deviceNotif.isIdling(), deviceNotif.isAlarmburglar(),
                    deviceNotif.isUnplug());

            request.enqueue(new Callback<Empty>() {
                @Override
                public void onResponse(Call<Empty> call, Response<Empty> response) {
                    // Only 204 counts as success, and only then are the settings cached and saved;
                    // any other code ends silently.
                    if (response.code() == 204) {
                        Cache.defaultDevice.setDeviceNotif(deviceNotif);
                        Cache.defaultDevice.save();
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.save_alerts_success),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Empty> call, Throwable t) {
                    // The cache is left as it was, so the next save compares against the old
                    // settings and sends again.
                    Utility.hideProgressLayout(getContext());
                }
            });
        }
    }

    /**
     * Must run before fillField, because fillField writes into the widgets this method stores in
     * fields.
     */
    private void bindViews(View view, Bundle savedInstanceState) {
        this.geofenceLayout = view.findViewById(R.id.geofence_layout);

        this.maxSpeedEditText = view.findViewById(R.id.max_speed_edt);
        this.minVoltageEditText = view.findViewById(R.id.min_voltage_edt);

        this.alarmBurglarCheckbox = view.findViewById(R.id.alarm_burglar_alarm_cbx);
        this.batteryDisconnectedCheckbox = view.findViewById(R.id.battery_disconnected_alarm_cbx);
        this.duePmsCheckbox = view.findViewById(R.id.duepms_alarm_cbx);
        this.engineoffCheckbox = view.findViewById(R.id.engineoff_alarm_cbx);
        this.engineonCheckbox = view.findViewById(R.id.engineon_alarm_cbx);
        this.geofenceEnterCheckbox = view.findViewById(R.id.geofenceenter_alarm_cbx);
        this.geofenceExitCheckbox = view.findViewById(R.id.geofenceexit_alarm_cbx);
        this.idlingCheckbox = view.findViewById(R.id.idling_alarm_cbx);
        this.lowvoltageCheckbox = view.findViewById(R.id.lowvoltage_alarm_cbx);
        this.overpseedCheckbox = view.findViewById(R.id.overpseed_alarm_cbx);
        this.towingCheckbox = view.findViewById(R.id.towing_alarm_cbx);
        this.unplugCheckbox = view.findViewById(R.id.unplug_alarm_cbx);

        // Only models whose name starts with "B9" show the unplug row; for other models the hidden
        // checkbox is still read and sent by the save path.
        if (!Cache.defaultDevice.getModel().startsWith("B9"))
            view.findViewById(R.id.unplug_layout).setVisibility(View.GONE);

        // load the geofence if needed and open the geofence editor
        this.geofenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Cache.defaultDevice != null && Cache.defaultDevice.getGeofence() == null) {
                    // The second argument is passed as an empty string.
                    Call<ArrayList<HashMap>> getgeofences = Cache.api.getGeofences(Cache.getDefaultImei(), "");
                    getgeofences.enqueue(new Callback<ArrayList<HashMap>>() {
                        @Override
                        public void onResponse(Call<ArrayList<HashMap>> call, Response<ArrayList<HashMap>> response) {
                            // Only the first geofence in the list is used. With an empty list or
                            // an error code the cache is unchanged, so fillGeofence gets the
                            // cached value, possibly null, and falls back to a default; the device
                            // is saved in either case.
                            if (response.code() == 200 && response.body().size() > 0) {
                                HashMap jsonObject = response.body().get(0);

                                Geofence geofence = new Geofence();
                                // The id and radius arrive as doubles and are truncated to int;
                                // the name is set only when present.
                                geofence.setGeofenceid((int) Double.parseDouble(jsonObject.get("geofenceid").toString()));
                                if (jsonObject.get("name") != null) {
                                    geofence.setName(jsonObject.get("name").toString());
                                }

                                geofence.setLatitude(Double.parseDouble(jsonObject.get("latitude").toString()));
                                geofence.setLongitude(Double.parseDouble(jsonObject.get("longitude").toString()));
                                geofence.setRadius((int) Double.parseDouble(jsonObject.get("radius").toString()));

                                Cache.defaultDevice.setGeofence(geofence);
                            }
                            fillGeofence(Cache.defaultDevice.getGeofence());
                            Cache.defaultDevice.save();
                        }

                        @Override
                        public void onFailure(Call<ArrayList<HashMap>> call, Throwable t) {
                            Utility.hideProgressLayout(getContext());
                            fillGeofence(Cache.defaultDevice.getGeofence());
                        }
                    });
                } else
                    fillGeofence(Cache.defaultDevice.getGeofence());
            }
        });
    }

    /**
     * Does nothing for null. The cast applies to getMinvoltage before the integer division, so
     * 12500.0 becomes 12500, then 12, and 999.0 becomes 0.
     */
    private void fillField(DeviceNotif deviceNotif) {
        if (deviceNotif != null) {
            this.maxSpeedEditText.setText(String.valueOf(deviceNotif.getMaxspeed()));
            this.minVoltageEditText.setText(String.valueOf((int) deviceNotif.getMinvoltage() / 1000));

            this.alarmBurglarCheckbox.setChecked(deviceNotif.isAlarmburglar());
            this.batteryDisconnectedCheckbox.setChecked(deviceNotif.isBatterydisconnected());
            this.duePmsCheckbox.setChecked(deviceNotif.isDuepms());
            this.engineoffCheckbox.setChecked(deviceNotif.isEngineoff());
            this.engineonCheckbox.setChecked(deviceNotif.isEngineon());
            this.geofenceEnterCheckbox.setChecked(deviceNotif.isGeofenceenter());
            this.geofenceExitCheckbox.setChecked(deviceNotif.isGeofenceexit());
            this.idlingCheckbox.setChecked(deviceNotif.isIdling());
            this.lowvoltageCheckbox.setChecked(deviceNotif.isLowvoltage());
            this.overpseedCheckbox.setChecked(deviceNotif.isOverspeed());
            this.towingCheckbox.setChecked(deviceNotif.isTowing());
            this.unplugCheckbox.setChecked(deviceNotif.isUnplug());
        }
    }

    /**
     * Chooses the committed center and radius from the stored geofence; if there is none, from the
     * device's last position with 10000 m; if there is no position either, from a fixed point with
     * 10000 m. Then it builds a dialog that Back cannot cancel.
     */
    private void fillGeofence(final Geofence geofence) {
        if (geofence != null) {
            centerPoint = new LatLng(geofence.getLatitude(), geofence.getLongitude());
            radius = geofence.getRadius();
        } else {
            Position position = Cache.defaultDevice.getPosition();
            if (position != null) {
                centerPoint = new LatLng(position.getLat(), position.getLon());
                radius = 10000;
            } else {
                centerPoint = new LatLng(32.064342, 54.253031);
                radius = 10000;
            }
        }

        final AppCompatDialog dialog = new AppCompatDialog(getContext());
        dialog.setCancelable(false);
        View view = View.inflate(getContext(), R.layout.fragment_geofence, null);
        // Forces left-to-right layout for the map dialog whatever the locale's direction.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        mapView = view.findViewById(R.id.map);
        // The MapView is driven by hand: onCreate with the dialog's saved state, then onResume so
        // that it renders inside the dialog. The fragment's lifecycle overrides keep forwarding
        // while mapView is set.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();
        // OK and Cancel both dismiss the dialog, and its map is released with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mapView.onPause();
                mapView.onDestroy();
                mapView = null;
            }
        });

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Runs asynchronously once the map is ready. The working copies are reset to the
                // committed values here, so edits from an earlier cancelled dialog do not carry
                // over.
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setMinZoomPreference(5);

                tempCenterPoint = centerPoint;
                tempRadius = radius;

                // Only a stored geofence gets a circle at first. A fallback center starts without
                // one, so pressing OK without tapping the map sends nothing when no geofence is
                // stored.
                if (geofence != null) {
                    // draw the geofence circle on the map
                    geofencezone = map.addCircle(new CircleOptions()
                            .radius(radius)
                            .center(centerPoint)
                            .strokeWidth(0)
                            .fillColor(Color.parseColor("#AA00FF00")));
                }

                // toBounds gives a square that contains the circle. The explicit 500 by 500 pixel
                // size with 100 pixels of padding lets the camera move before the map view has
                // been laid out.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(toBounds(centerPoint, radius), 500, 500, 100));

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // move or draw the geofence circle at the clicked point
                        tempCenterPoint = latLng;
                        // A new circle uses tempRadius, so it matches the seek bar's current
                        // setting.
                        if (geofencezone != null)
                            geofencezone.setCenter(tempCenterPoint);
                        else
                            geofencezone = map.addCircle(new CircleOptions()
                                    .radius(tempRadius)
                                    .center(tempCenterPoint)
                                    .strokeWidth(0)
                                    .fillColor(Color.parseColor("#AA00FF00")));
                    }
                });
            }
        });

        Button ok_btn = view.findViewById(R.id.geofence_ok);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cached geofence is replaced only once the server accepts the new one, so it
                // holds the old id and coordinates for the change check and the id reuse.
                final Geofence oldgeofence = Cache.defaultDevice.getGeofence();

                // A circle on the map means save; no circle means delete the stored geofence, if
                // there is one.
                if (geofencezone != null) {
                    radius = tempRadius;
                    centerPoint = tempCenterPoint;

                    final Geofence geofence = initGeofence();
                    // A request is sent only when the form is valid and either nothing is stored
                    // or the center or radius differs. Latitude and longitude are compared
                    // exactly, the radius as an int.
                    if (geofence != null && (oldgeofence == null ||
                            geofence.getLatitude() != oldgeofence.getLatitude() ||
                            geofence.getLongitude() != oldgeofence.getLongitude() ||
                            geofence.getRadius() != oldgeofence.getRadius())) {
                        // Carries the stored geofence's id into the request; with nothing stored,
                        // the id is whatever a new Geofence starts with.
                        if (oldgeofence != null)
                            geofence.setGeofenceid(oldgeofence.getGeofenceid());

                        // The arguments are positional; the empty strings and "circle" are passed
                        // as literals.
                        Call<Geofence> addgeofence = Cache.api.setGeofence(geofence.getGeofenceid(),
                                geofence.getImei(), "", geofence.getName(), "circle",
                                geofence.getLatitude(), geofence.getLongitude(),
                                geofence.getRadius(), "");
                        addgeofence.enqueue(new Callback<Geofence>() {
                            @Override
                            public void onResponse(Call<Geofence> call, Response<Geofence> response) {
                                if (response.code() == 200) {
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.save_geofence_success),
                                            Toast.LENGTH_SHORT).show();

                                    // The id returned by the server replaces the request's id
                                    // before the geofence is cached and saved.
                                    geofence.setGeofenceid(response.body().getGeofenceid());
                                    Cache.defaultDevice.setGeofence(geofence);
                                    Cache.defaultDevice.save();
                                }
                            }

                            @Override
                            public void onFailure(Call<Geofence> call, Throwable t) {
                                Utility.hideProgressLayout(getContext());
                            }
                        });
                    }
                } else {
                    if (oldgeofence != null) {
                        // Deletes by the stored id; the cached geofence is cleared only on a 204.
                        Call<Empty> deletegeofence = Cache.api.deleteGeofence(oldgeofence.getGeofenceid());
                        deletegeofence.enqueue(new Callback<Empty>() {
                            @Override
                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                if (response.code() == 204) {
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.delete_geofence_success),
                                            Toast.LENGTH_SHORT).show();

                                    Cache.defaultDevice.setGeofence(null);
                                    Cache.defaultDevice.save();
                                }
                            }

                            @Override
                            public void onFailure(Call<Empty> call, Throwable t) {
                                Utility.hideProgressLayout(getContext());
                            }
                        });
                    }
                }

                // The dialog closes right away, before any response arrives; the callbacks show
                // their toasts later through getContext.
                dialog.dismiss();
            }
        });

        Button clear_btn = view.findViewById(R.id.geofence_clear);
        clear_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also drops tempCenterPoint, so the center button does nothing and OK
                // then means delete. A later map tap draws a new circle with tempRadius.
                if (geofencezone != null) {
                    tempCenterPoint = null;
                    geofencezone.remove();
                    geofencezone = null;
                }

            }
        });

        Button cancel_btn = view.findViewById(R.id.geofence_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nulls the circle reference so the next dialog does not reuse a circle from this
                // map; the committed values are left as they were.
                geofencezone = null;
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.centerMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a working center, which is null after Clear; the camera then animates to
                // the square around the working circle.
                if (tempCenterPoint != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(toBounds(tempCenterPoint, tempRadius), 100));
                }
            }
        });

        final TextView radius_txt = view.findViewById(R.id.radius);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 99 steps by 100 m from 100 to 10000; above 99 it steps by 1000 m,
                // so 100 gives 11000 and 114 gives 25000.
                if (progress <= 99)
                    tempRadius = 100 + (progress * 100);
                else
                    tempRadius = 10000 + ((progress - 99) * 1000);
                // Under 1000 the label shows meters. Otherwise dividing by 100 and then by 10.0
                // gives kilometers to one decimal, for example 2500 becomes 2.5.
                if (tempRadius < 1000)
                    radius_txt.setText(Utility.getTrans(R.string.geofence_radius) + String.valueOf(tempRadius) + Utility.getTrans(R.string.meter));
                else
                    radius_txt.setText(Utility.getTrans(R.string.geofence_radius) + String.valueOf(tempRadius / 100 / 10.0) + Utility.getTrans(R.string.kilometer));
                if (geofencezone != null)
                    geofencezone.setRadius(tempRadius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Inverts the mapping above: 10000 gives 99 and 25000 gives 114, while 250 gives 1, which
        // maps back to 200 through the integer division. setProgress calls onProgressChanged only
        // when the progress changes from its current value, so that call sets tempRadius and the
        // label; a radius of 100 leaves progress at 0 and the label unset.
        if (radius <= 10000)
            seekBar.setProgress((radius - 100) / 100);
        else
            seekBar.setProgress(99 + ((radius - 10000) / 1000));

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Checks both fields before building anything; any failure shows a toast and returns null,
     * which makes setNotifs send nothing. Speeds from 0 to 260 are accepted; empty, non-numeric or
     * decimal text such as "12.5" gets the integer message.
     */
    private DeviceNotif initDeviceNotifs() {
        try {
            int speed = Integer.parseInt(maxSpeedEditText.getText().toString());
            if (speed > 260 || speed < 0) {
                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_speed), Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (Exception e) {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_speed_integer), Toast.LENGTH_SHORT).show();
            return null;
        }

        try {
            int voltage = Integer.parseInt(minVoltageEditText.getText().toString());
            if (voltage > 30 || voltage < 0) {
                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_voltage), Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (Exception e) {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_voltage_integer), Toast.LENGTH_SHORT).show();
            return null;
        }

        DeviceNotif notif = new DeviceNotif();
        notif.setImei(Cache.getDefaultImei());
        notif.setMaxspeed(Integer.parseInt(this.maxSpeedEditText.getText().toString()));
        // The voltage is scaled by 1000, the inverse of fillField's display, so 12 becomes
        // 12000.0.
        notif.setMinvoltage(Double.parseDouble(this.minVoltageEditText.getText().toString()) * 1000);
        notif.setAlarmburglar(alarmBurglarCheckbox.isChecked());
        notif.setBatterydisconnected(batteryDisconnectedCheckbox.isChecked());
        notif.setDuepms(duePmsCheckbox.isChecked());
        notif.setEngineoff(engineoffCheckbox.isChecked());
        notif.setEngineon(engineonCheckbox.isChecked());
        notif.setGeofenceenter(geofenceEnterCheckbox.isChecked());
        notif.setGeofenceexit(geofenceExitCheckbox.isChecked());
        notif.setIdling(idlingCheckbox.isChecked());
        notif.setLowvoltage(lowvoltageCheckbox.isChecked());
        notif.setOverspeed(overpseedCheckbox.isChecked());
        notif.setTowing(towingCheckbox.isChecked());
        notif.setUnplug(unplugCheckbox.isChecked());

        return notif;
    }

    /**
     * Builds the geofence from the committed center and radius, with a fixed name from the home
     * string. A null centerPoint throws inside the try, which leads to a toast and a null result.
     */
    private Geofence initGeofence() {
        Geofence geofence = new Geofence();
        geofence.setImei(Cache.getDefaultImei());
        geofence.setName(Utility.getTrans(R.string.home));
        try {
            double lat = this.centerPoint.latitude;
            double lon = this.centerPoint.longitude;
            geofence.setLatitude(lat);
            geofence.setLongitude(lon);
            geofence.setRadius(this.radius);
        } catch (Exception e) {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_geofence), Toast.LENGTH_SHORT).show();
            return null;
        }

        return geofence;
    }

    /**
     * The corners are radius times √2 away at headings 225 and 45 degrees, which gives a square
     * whose half side equals the radius, so the circle fits inside. For 10000 m each corner is
     * about 14142 m from the center.
     */
    public LatLngBounds toBounds(LatLng center, double radiusInMeters) {
        double distanceFromCenterToCorner = radiusInMeters * Math.sqrt(2.0);
        LatLng southwestCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
        LatLng northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
        return new LatLngBounds(southwestCorner, northeastCorner);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle calls reach the map only while a geofence dialog shows mapView.
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    /**
     * mapView is still set here only if the geofence dialog is open; otherwise its dismiss
     * listener has already destroyed the map.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }
}
