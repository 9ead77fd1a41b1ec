/*
 * Lists fourteen fixed maintenance items for the default device, each with an icon, a label and,
 * when the server sent a config for it, the time and distance left until it is due. Each view
 * creation sends one getNextPms request; a non-200 reply or a failure still draws every item, only
 * without remaining values. Tapping an item opens ShowServicesFragment for that key on the back
 * stack, and getInstance hands out one shared fragment object.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.PmConfig;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewServicesFragment extends Fragment {
    private static ViewServicesFragment instance = null;
    private LinearLayout layout;
    private ArrayList<String> pmsKeys;

    /**
     * Creates the fragment on first call and returns that same object on every later call.
     */
    public static ViewServicesFragment getInstance() {
        if (instance == null) {
            instance = new ViewServicesFragment();
        }
        return instance;
    }

    private void initPmKeys() {
        // The list order sets the row order, and each key must also name a drawable and a string
        // resource, because every row looks both up by its key.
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

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup)
                inflater.inflate(R.layout.fragment_services_view, null);

        // Container for the rows; showNextPms empties and refills it on each call.
        layout = rootView.findViewById(R.id.scroll_layout);

        ImageButton back_btn = rootView.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() instanceof LaunchActivity){
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });

        // Keys are rebuilt before the request so showNextPms can draw rows whichever callback
        // arrives.
        initPmKeys();

        // Asks for next-due configs for the default device IMEI only.
        Cache.api.getNextPms(Cache.getDefaultImei()).enqueue(new Callback<List<PmConfig>>() {
            @Override
            public void onResponse(Call<List<PmConfig>> call, Response<List<PmConfig>> response) {

                if (response.code() == 200) {

                    showNextPms(response.body());

                } else {
                    // A null list still draws every row, with the remaining-time and distance
                    // fields left unset.
                    showNextPms(null);
                }

            }

            @Override
            public void onFailure(Call<List<PmConfig>> call, Throwable t) {
                showNextPms(null);

                // Only the failure path hides the progress layout here.
                Utility.hideProgressLayout(getContext());

            }
        });


        return rootView;
    }

    private void showNextPms(List<PmConfig> pms_list){
        try {
            // Existing rows are removed first so repeated calls do not stack duplicate items.
            layout.removeAllViews();
            View.OnClickListener onClickListener;
            final Map<String, PmConfig> pms = new HashMap<>();

            // Configs are indexed by pmkey; if a key repeats, the later entry wins, and configs
            // whose key is not in pmsKeys are never shown because the rows come from pmsKeys.
            if(pms_list != null) {
                for (PmConfig pm : pms_list) {
                    pms.put(pm.getPmkey(), pm);
                }
            }

            for (final String pmkey : pmsKeys) {

                // Each listener captures its own final pmkey, so a row opens the service type it
                // was drawn for.
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle data = new Bundle();
                        data.putString("serviceType", pmkey);
                        Fragment fragment = new ShowServicesFragment();
                        fragment.setArguments(data);
                        FragmentHelper.getInstance(getContext()).addToStack(fragment);
                    }
                };

                View layout_temp = getLayoutInflater(null).inflate(R.layout.item_service_next, null);

                ((ImageView) layout_temp.findViewById(R.id.icon)).setImageResource
                        (getResources().getIdentifier(pmkey, "drawable", getContext().getPackageName()));
                ((TextView) layout_temp.findViewById(R.id.servicename)).setText
                        (getString(getResources().getIdentifier(pmkey, "string", getContext().getPackageName())));

                if (pms.containsKey(pmkey)) {
                    PmConfig pmconfig = pms.get(pmkey);
                    // A time threshold of zero or less leaves the remaining-time text untouched.
                    if (pmconfig.getTimethreshold() > 0) {
                        // Seconds are converted to whole days and floored: 90000 s gives 1 day
                        // remaining, 3600 s gives 0 and shows the due-date text, and -3600 s
                        // floors to -1, shown as 1 day past.
                        long days = (long) Math.floor(pmconfig.getRemtime() / (24.0 * 60 * 60));
                        if (days != 0) {
                            ((TextView) layout_temp.findViewById(R.id.remtime)).setText
                                    (Math.abs(days) + Utility.getTrans(R.string.days) +
                                            (pmconfig.getRemtime() > 0 ? Utility.getTrans(R.string.remaining) : Utility.getTrans(R.string.past)));
                        } else {
                            ((TextView) layout_temp.findViewById(R.id.remtime)).setText
                                    (Utility.getTrans(R.string.due_date));
                        }
                    }
                    // A distance threshold of zero or less leaves the distance text untouched.
                    if (pmconfig.getOdometerthreshold() > 0) {
                        // Divided by 1000 for the kilometer label, rounded up, then made positive:
                        // 1500 gives 2, and -1500 rounds to -1 and shows as 1; the sign of the raw
                        // value still picks remaining or past.
                        long remodo = Math.abs((long) Math.ceil(pmconfig.getRemodometer() / 1000.0));
                        remodo = Utility.findMeaningfulNumber(remodo);
                        if (remodo != 0) {
                            ((TextView) layout_temp.findViewById(R.id.remodometer)).setText
                                    (remodo + Utility.getTrans(R.string.kilometer) +
                                            (pmconfig.getRemodometer() > 0 ? Utility.getTrans(R.string.remaining) : Utility.getTrans(R.string.past)));
                        } else {
                            ((TextView) layout_temp.findViewById(R.id.remodometer)).setText
                                    (Utility.getTrans(R.string.due_date));
                        }
                    }
                }
                // The whole row is clickable, not only the icon or the label.
                layout_temp.findViewById(R.id.layout).setOnClickListener(onClickListener);

                layout.addView(layout_temp);
            }
        }
        catch (Exception err){
            // Any exception while building stops the loop, so rows already added stay and later
            // ones are missing.
            err.printStackTrace();
        }
    }
}
