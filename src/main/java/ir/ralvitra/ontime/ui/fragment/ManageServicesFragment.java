/*
 * Lists the maintenance alerts configured for the default device and lets a master user add new
 * ones. One shared instance holds pmsKeys, the alert keys not yet configured. The server list and
 * each successful save remove keys from it, so the add dialog only offers missing ones. Saving
 * checks time and distance against rules that depend on the key. Each new alert is then appended
 * as a switch row and, when the default device has a position, added to it as a local PmConfig.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.PmConfig;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.ServiceItem;
import ir.ralvitra.ontime.ui.component.ServiceSwitchItem;
import ir.ralvitra.ontime.ui.dialog.ConfigDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageServicesFragment extends Fragment {

    /**
     * Shared instance handed out by getInstance, so pmsKeys and layout carry over between uses of
     * this screen.
     */
    private static ManageServicesFragment instance;

    private LinearLayout layout;
    private ArrayList<String> pmsKeys;

    public static ManageServicesFragment getInstance() {
        if (instance == null)
            instance = new ManageServicesFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container.
        View manageservicesview = inflater.inflate(R.layout.fragment_services_manage, null);

        ((ImageButton)manageservicesview.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity)getContext()).onBackPressed();
            }
        });

        layout = manageservicesview.findViewById(R.id.scroll_layout);

        // A 200 reply replaces all rows with the server's configs; a failure only hides the
        // progress overlay.
        Cache.api.getPmConfig(Cache.getDefaultImei()).enqueue(new Callback<List<PmConfig>>() {
            @Override
            public void onResponse(Call<List<PmConfig>> call, Response<List<PmConfig>> response) {
                if (response.code() == 200)
                    showConfigPms(response.body());
            }

            @Override
            public void onFailure(Call<List<PmConfig>> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
            }
        });

        Button addServiceButton = manageservicesview.findViewById(R.id.add_service_btn);
        addServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only master users may add an alert; other users see a toast and no dialog.
                if(Cache.isMaster())
                    showConfig();
                else
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.need_master_access), Toast.LENGTH_SHORT).show();
            }
        });

        // This runs before the server reply is delivered, so pmsKeys is fully rebuilt by the time
        // showConfigPms removes the configured keys from it.
        initPmKeys();
        return manageservicesview;
    }

    /**
     * Resets the list to all fourteen keys. Each key must also be the name of a string resource,
     * because showConfig and the rows look up labels by it.
     */
    private void initPmKeys() {
        pmsKeys = new ArrayList<>();
        pmsKeys.add("oil");
        pmsKeys.add("gearoil");
        pmsKeys.add("brakeoil");
        pmsKeys.add("airfilter");
        pmsKeys.add("oilfilter");
        pmsKeys.add("gasfilter");
        pmsKeys.add("timingbelt");
        pmsKeys.add("brakepad");
        pmsKeys.add("tirechange");
        pmsKeys.add("tireswap");
        pmsKeys.add("antifreeze");
        pmsKeys.add("hull");
        pmsKeys.add("thirdparty");
        pmsKeys.add("guarantee");
    }

    /**
     * Appends without checking for duplicates, so adding a key that is already present would list
     * it twice in the dialog.
     */
    public void addPmKey(String key) {
        pmsKeys.add(key);
    }

    public void showConfig() {
        // When no keys remain, every alert is already configured, so a toast is shown and no
        // dialog is opened.
        if (pmsKeys.size() > 0) {
            final ConfigDialog dialog = new ConfigDialog();
            dialog.showDialog((Activity) getContext(), Utility.getTrans(R.string.add_pm_config), Utility.getTrans(R.string.select_pm_config));

            final AppCompatSpinner spinner = new AppCompatSpinner(getContext());
            List<String> list = new ArrayList<>();
            for (String pm : pmsKeys)
                list.add(getContext().getString(getContext().getResources().getIdentifier(pm, "string", getContext().getPackageName())));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.item_pm_spinner, R.id.config_name, list);
            spinner.setAdapter(adapter);
            spinner.setPadding(0, 0, 0, Utility.dpToPx(17, getResources()));
            dialog.addView(spinner);

            final ServiceItem time = new ServiceItem(getContext(), "time").withName(R.string.service_base_time).withIcon(R.drawable.clock);
            final ServiceItem distance = new ServiceItem(getContext(), "distance").withName(R.string.service_base_distance).withIcon(R.drawable.ic_distance);

            dialog.addView(time);
            dialog.addView(distance);

            // Sets the distance row for the first key before any selection event arrives; the
            // listener below then adjusts it on each selection.
            if (pmsKeys.get(0).equals("hull") || pmsKeys.get(0).equals("thirdparty"))
                distance.setVisibility(View.GONE);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner positions match pmsKeys indexes because the labels were built from
                    // pmsKeys in order.
                    String item = pmsKeys.get(position);
                    if (item.equals("hull") || item.equals("thirdparty") || item.equals("guarantee"))
                        distance.setVisibility(View.GONE);
                    else
                        distance.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            dialog.dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String pmkey = pmsKeys.get(spinner.getSelectedItemPosition());
                    final int idistance = distance.getValue();
                    final int itime = time.getValue();
                    // "hull", "thirdparty" and "guarantee" are time-only and need a non-zero time.
                    // Any other key is accepted if either value is non-zero, so oil with time 0
                    // and distance 5000 passes.
                    if (pmkey.equals("hull") || pmkey.equals("thirdparty") || pmkey.equals("guarantee")) {
                        if (itime == 0) {
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.no_zero_time), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (idistance == 0 && itime == 0) {
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.no_zero_time_distance), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    dialog.dismissDialog();
                    // Taken now: the user may have left the screen when the reply comes.
                    final Activity activity = getActivity();

                    Cache.api.setPmConfig(Cache.getDefaultImei(), pmkey, itime, idistance).enqueue(new Callback<Empty>() {
                        @Override
                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                            if (response.code() == 204) {
                                // Removing the key stops the dialog from offering it again until
                                // the list is rebuilt.
                                pmsKeys.remove(pmkey);

                                layout.addView(new ServiceSwitchItem(activity, itime, idistance)
                                        .withName(activity.getResources().getIdentifier(pmkey, "string", activity.getPackageName()))
                                        .withIdentifier(pmkey));

                                Position position = Cache.defaultDevice.getPosition();
                                if (position != null) {
                                    // The new PmConfig stores time × 86400 and distance × 1000, so
                                    // time 30 and distance 5 give 2,592,000 and 5000. It is
                                    // stamped with the current epoch seconds.
                                    PmConfig config = new PmConfig(idistance, itime, System.currentTimeMillis() / 1000L, 86400 * itime, idistance * 1000, pmkey);
                                    position.addPmconfig(config);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Empty> call, Throwable t) {
                            Utility.hideProgressLayout(getContext());
                        }
                    });
                }
            });
        } else {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.all_alert_activated), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Clears the rows and rebuilds one switch row per server config. Each configured key is
     * dropped from pmsKeys on the way. Any exception, such as a null list, is swallowed and leaves
     * the rows built so far.
     */
    private void showConfigPms(List<PmConfig> configs) {
        try {
            layout.removeAllViews();
            for (PmConfig config : configs) {
                pmsKeys.remove(config.getPmkey());
                layout.addView(new ServiceSwitchItem(getContext(), config.getTimethreshold(), config.getOdometerthreshold())
                        .withName(getContext().getResources().getIdentifier(config.getPmkey(), "string", getContext().getPackageName()))
                        .withIdentifier(config.getPmkey()));
            }

            TextView addPmView = new TextView(getContext());
            addPmView.setText(Utility.getTrans(R.string.add_pm));
            addPmView.setPadding(0, 0, 50, 0);
            addPmView.setTextColor(Color.parseColor("#FF2B9934"));
            addPmView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            addPmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfig();
                }
            });

        } catch (Exception ignored) {

        }
    }


}
