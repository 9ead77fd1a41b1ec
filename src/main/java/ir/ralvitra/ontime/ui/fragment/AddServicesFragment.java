/*
 * Lets the user pick maintenance services for the default device from 14 checkboxes and submit
 * them to the server. Each checkbox's parent row flips it on tap, so tapping anywhere on the row
 * works. Save collects one key per checked box and shows a confirmation MyAlertDialog. Only that
 * dialog's positive button sends the keys, joined with semicolons, through Cache.api.addPms
 * together with Cache.getDefaultImei(). A 204 reply shows a success toast and goes back; a network
 * failure hides the progress layout and asks the user to check the connection.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddServicesFragment extends Fragment {
    /**
     * Assigned in onCreateView and read later by the save handler, so they are null until the view
     * is created.
     */
    private AppCompatCheckBox oilCheckBox, gearoilCheckBox, brakeoilCheckBox,
            airfilterCheckBox, oilfilterCheckBox, gasfilterCheckBox, timingbeltCheckBox,
            brakepadCheckBox, tirechangeCheckBox, tireswapCheckBox, antifreezeCheckBox,
            hullCheckBox, thirdpartyCheckBox, guaranteeCheckBox;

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

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every checkbox id and the back_btn and save_btn ids looked up
        // below. A missing id gives null, and the next call on it throws NullPointerException.
        View view = inflater.inflate(R.layout.fragment_pms_add, null);



        // Each row handler casts the checkbox's parent to LinearLayout, so the layout must keep
        // every checkbox directly inside a LinearLayout or the cast throws ClassCastException.
        oilCheckBox = view.findViewById(R.id.oilCheckBox);

        ((LinearLayout) oilCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the box. A tap on the box itself is handled by the
                // checkbox and still toggles it.
                oilCheckBox.setChecked(!oilCheckBox.isChecked());
            }
        });

        // Same row toggle pattern as the oil box. A new service needs its own field, lookup, row
        // handler and a matching check in the save handler.
        gearoilCheckBox = (AppCompatCheckBox) view.findViewById(R.id.gearoilCheckBox);
        ((LinearLayout) gearoilCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gearoilCheckBox.setChecked(!gearoilCheckBox.isChecked());
            }
        });

        brakeoilCheckBox = (AppCompatCheckBox) view.findViewById(R.id.brakeoilCheckBox);
        ((LinearLayout) brakeoilCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                brakeoilCheckBox.setChecked(!brakeoilCheckBox.isChecked());
            }
        });

        airfilterCheckBox = (AppCompatCheckBox) view.findViewById(R.id.airfilterCheckBox);
        ((LinearLayout) airfilterCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                airfilterCheckBox.setChecked(!airfilterCheckBox.isChecked());
            }
        });

        oilfilterCheckBox = (AppCompatCheckBox) view.findViewById(R.id.oilfilterCheckBox);
        ((LinearLayout) oilfilterCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                oilfilterCheckBox.setChecked(!oilfilterCheckBox.isChecked());
            }
        });

        gasfilterCheckBox = (AppCompatCheckBox) view.findViewById(R.id.gasfilterCheckBox);
        ((LinearLayout) gasfilterCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gasfilterCheckBox.setChecked(!gasfilterCheckBox.isChecked());
            }
        });

        timingbeltCheckBox = (AppCompatCheckBox) view.findViewById(R.id.timingbeltCheckBox);
        ((LinearLayout) timingbeltCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                timingbeltCheckBox.setChecked(!timingbeltCheckBox.isChecked());
            }
        });

        brakepadCheckBox = (AppCompatCheckBox) view.findViewById(R.id.brakepadCheckBox);
        ((LinearLayout) brakepadCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                brakepadCheckBox.setChecked(!brakepadCheckBox.isChecked());
            }
        });

        tirechangeCheckBox = (AppCompatCheckBox) view.findViewById(R.id.tirechangeCheckBox);
        ((LinearLayout) tirechangeCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tirechangeCheckBox.setChecked(!tirechangeCheckBox.isChecked());
            }
        });

        tireswapCheckBox = (AppCompatCheckBox) view.findViewById(R.id.tireswapCheckBox);
        ((LinearLayout) tireswapCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tireswapCheckBox.setChecked(!tireswapCheckBox.isChecked());
            }
        });

        antifreezeCheckBox = (AppCompatCheckBox) view.findViewById(R.id.antifreezeCheckBox);
        ((LinearLayout) antifreezeCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                antifreezeCheckBox.setChecked(!antifreezeCheckBox.isChecked());
            }
        });

        hullCheckBox = (AppCompatCheckBox) view.findViewById(R.id.hullCheckBox);
        ((LinearLayout) hullCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hullCheckBox.setChecked(!hullCheckBox.isChecked());
            }
        });

        thirdpartyCheckBox = (AppCompatCheckBox) view.findViewById(R.id.thirdpartyCheckBox);
        ((LinearLayout) thirdpartyCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdpartyCheckBox.setChecked(!thirdpartyCheckBox.isChecked());
            }
        });

        // The layout id is guranteeCheckBox, but the key sent for it is "guarantee".
        guaranteeCheckBox = (AppCompatCheckBox) view.findViewById(R.id.guranteeCheckBox);
        ((LinearLayout) guaranteeCheckBox.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guaranteeCheckBox.setChecked(!guaranteeCheckBox.isChecked());
            }
        });

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is passed to the host activity only when it is a LaunchActivity; in any
                // other host the button does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        // Checkbox states are read at tap time, so a toggle made after a cancelled confirmation is
        // included on the next save.
        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Final because the confirmation callback below captures it. Keys are added in the
                // order of these checks, not the order in which the fields were looked up.
                final List<String> pmkeys = new ArrayList<>();

                if (airfilterCheckBox.isChecked())
                    pmkeys.add("airfilter");
                if (antifreezeCheckBox.isChecked())
                    pmkeys.add("antifreeze");
                if (brakeoilCheckBox.isChecked())
                    pmkeys.add("brakeoil");
                if (brakepadCheckBox.isChecked())
                    pmkeys.add("brakepad");
                if (gasfilterCheckBox.isChecked())
                    pmkeys.add("gasfilter");
                if (gearoilCheckBox.isChecked())
                    pmkeys.add("gearoil");
                if (hullCheckBox.isChecked())
                    pmkeys.add("hull");
                if (oilCheckBox.isChecked())
                    pmkeys.add("oil");
                if (oilfilterCheckBox.isChecked())
                    pmkeys.add("oilfilter");
                if (timingbeltCheckBox.isChecked())
                    pmkeys.add("timingbelt");
                if (tirechangeCheckBox.isChecked())
                    pmkeys.add("tirechange");
                if (tireswapCheckBox.isChecked())
                    pmkeys.add("tireswap");
                if (thirdpartyCheckBox.isChecked())
                    pmkeys.add("thirdparty");
                if (guaranteeCheckBox.isChecked())
                    pmkeys.add("guarantee");

                // With nothing checked the user only gets a toast; no dialog opens and no request
                // is sent.
                if (pmkeys.size() == 0) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.no_service_selected), Toast.LENGTH_SHORT).show();
                } else {
                    // The request is sent only from the positive button, so closing with the
                    // negative button sends nothing.
                    MyAlertDialog desc = new MyAlertDialog(getContext());
                    desc.setTitle(Utility.getTrans(R.string.service_undeleteable));
                    desc.setMessage(Utility.getTrans(R.string.add_pm_confirm));
                    desc.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Example: with oil and hull checked, pmkeys is ["hull", "oil"] and
                            // the request carries "hull;oil". MyAlertDialog has already dismissed
                            // itself before this runs.
                            Call<Empty> call = Cache.api.addPms(Cache.getDefaultImei(), TextUtils.join(";", pmkeys));
                            // enqueue runs the call in the background, and Retrofit on Android
                            // delivers these callbacks on the main thread, so showing toasts here
                            // is allowed.
                            call.enqueue(new Callback<Empty>() {
                                @Override
                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                    // Only 204 counts as success. Any other status code shows
                                    // nothing and leaves the screen open. A screen the user has
                                    // already left is not closed again.
                                    if (response.code() == 204) {
                                        MyToast.makeText(getContext(), Utility.getTrans(R.string.add_pm_success), Toast.LENGTH_SHORT).show();
                                        // As with the back button above, going back happens only
                                        // when the host is a LaunchActivity.
                                        if (getContext() instanceof LaunchActivity)
                                            ((LaunchActivity) getContext()).onBackPressed();
                                    }
                                }
                                @Override
                                public void onFailure(Call<Empty> call, Throwable t) {
                                    // On a network failure the progress layout is hidden and the
                                    // internet check message shown; the selection stays as it was.
                                    Utility.hideProgressLayout(getContext());
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.check_internet), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }).setNegativeButton(new View.OnClickListener() {
                        // Nothing to do here: the dialog has already dismissed itself and the
                        // checkbox selection stays as it was.
                        @Override
                        public void onClick(View view) {

                        }
                    }).show();
                }
            }
        });

        // The returned view holds every handler set above; the fragment keeps no other reference
        // to it.
        return view;
    }
}
