/*
 * A list row for one configuration key that opens an editing dialog for the key and can delete it
 * on the server. withIdentifier must run before the row is used: it stores the key, picks the icon
 * by that key, wires a tap on the name to showConfig and wires the remove icon to deletion.
 * showConfig builds two ServiceItem rows seeded from the stored time and distance thresholds and
 * sends the edited pair to the server. A 204 reply writes the pair back into those fields, so the
 * next dialog opens with the saved values.
 */
package ir.ralvitra.ontime.ui.component;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.ui.dialog.ConfigDialog;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;
import ir.ralvitra.ontime.ui.fragment.ManageServicesFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceSwitchItem extends LinearLayout {
    private TextView nameTextView;
    private ImageView icon;
    private ImageView remove;
    public ServiceItem time;
    public ServiceItem distance;

    /**
     * Last saved thresholds; 0 means unset, and showConfig then neither prefills nor enables that
     * row.
     */
    private int timeThreshold = 0;
    private int distanceThreshold = 0;

    /**
     * Config key set by withIdentifier; showConfig and the delete call both read it, so it must be
     * set first.
     */
    private String pmkey;

    public ServiceSwitchItem(Context context, int timeThreshold, int distanceThreshold) {
        super(context);
        init(timeThreshold, distanceThreshold);
    }

    public void init(int timeThreshold, int distanceThreshold) {
        setClickable(true);
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.item_service_switch_layout, this);

        this.nameTextView = findViewById(R.id.name);
        this.icon = findViewById(R.id.icon);
        this.remove = findViewById(R.id.remove);

        this.timeThreshold = timeThreshold;
        this.distanceThreshold = distanceThreshold;
    }

    public void showConfig() {
        final ConfigDialog dialog = new ConfigDialog();

        // Looks up a string resource named exactly like the key and uses it to name the key in the
        // dialog message; Android returns 0 when no such resource exists.
        int id = getContext().getResources().getIdentifier(pmkey, "string", getContext().getPackageName());

        dialog.showDialog((Activity) getContext()
                , Utility.getTrans(R.string.edit_pm_config)
                , Utility.getTransWithParams(R.string.select_pm_parameters, Utility.getTrans(id)));
        // The rows are rebuilt on every call, so the public time and distance fields point at the
        // rows of the most recent dialog.
        time = new ServiceItem(getContext(), "time").withName(R.string.service_base_time).withIcon(R.drawable.clock);
        if (timeThreshold > 0) {
            time.value.setText(String.valueOf(timeThreshold));
            time.enable();
        }

        distance = new ServiceItem(getContext(), "distance").withName(R.string.service_base_distance).withIcon(R.drawable.ic_distance);
        if (distanceThreshold > 0) {
            distance.value.setText(String.valueOf(distanceThreshold));
            distance.enable();
        }

        dialog.addView(time);
        dialog.addView(distance);

        // These two keys take only a time threshold, so the distance row is hidden, though its
        // value is still read and sent on submit.
        if (pmkey.equals("hull") || pmkey.equals("thirdparty"))
            distance.setVisibility(View.GONE);


        // Replaces the dismiss-only listener that ConfigDialog installed, so the dialog closes
        // only after the input passes the check below.
        dialog.dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int idistance = distance.getValue();
                final int itime = time.getValue();
                // At least one threshold must be nonzero. For example, time 0 with distance 2000
                // is accepted, while 0 and 0 shows a toast and keeps the dialog open.
                if (idistance == 0 && itime == 0) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.no_zero_time_distance), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismissDialog();
                    Call<Empty> call = Cache.api.setPmConfig(Cache.getDefaultImei(), pmkey, itime, idistance);
                    call.enqueue(new Callback<Empty>() {
                        @Override
                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                            // Only 204 counts as saved; any other status keeps the old thresholds
                            // and shows nothing.
                            if (response.code() == 204) {
                                timeThreshold = itime;
                                distanceThreshold = idistance;
                                MyToast.makeText(getContext(), Utility.getTrans(R.string.save_change_success), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Empty> call, Throwable t) {
                            Utility.hideProgressLayout(getContext());
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.check_internet), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }

    public ServiceSwitchItem withName(int nameId) {
        this.nameTextView.setText(nameId);
        return this;
    }

    public ServiceSwitchItem withIdentifier(final String key) {
        this.pmkey = key;
        // The icon is the drawable whose name equals the key.
        this.icon.setImageResource(getContext().getResources().getIdentifier(key, "drawable", getContext().getPackageName()));
        this.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is offered only to master accounts; other users get a toast.
                if (Cache.isMaster()) {
                    MyAlertDialog dialog = new MyAlertDialog(getContext());
                    dialog.setTitle(Utility.getTrans(R.string.delete_config_confirm));
                    dialog.setNegativeButton(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    dialog.setPositiveButton(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Call<Empty> call = Cache.api.deletePmConfig(Cache.getDefaultImei(), key);
                            call.enqueue(new Callback<Empty>() {
                                @Override
                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                    // On 204 the key goes back into the fragment's list of addable
                                    // keys. Its config is dropped from the cached device position
                                    // if there is one, and this row removes itself from its parent
                                    // if it is still attached.
                                    if (response.code() == 204) {
                                        ManageServicesFragment.getInstance().addPmKey(key);
                                        Position pos = Cache.defaultDevice.getPosition();
                                        if (pos != null)
                                            pos.removePmconfig(key);

                                        if (getParent() != null)
                                            ((ViewGroup) getParent()).removeView(ServiceSwitchItem.this);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Empty> call, Throwable t) {
                                    Utility.hideProgressLayout(getContext());
                                }
                            });
                        }
                    });
                    dialog.show();
                } else {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.need_master_access), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tapping the name, not the whole row, opens the editor.
        this.nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfig();
            }
        });

        return this;
    }
}
