/*
 * Lists the user's devices in a RecyclerView, each row showing name, IMEI, serial and a plan line
 * built from the plan expiration time. A tap routes by the device's flags and by the stored
 * username. A device that needs a guarantee opens PolicyFragment, but only for a master device
 * while online. With no stored username, the user info form opens. Otherwise the device becomes
 * the stored default and the dashboard is pushed. Both form routes check Cache.isInternetAccess
 * first and show a toast when it is false. The last route casts the context to LaunchActivity.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.fragment.PolicyFragment;
import ir.ralvitra.ontime.ui.fragment.UserInfoFragment;

import java.util.Date;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<Device> devices;
    /**
     * Used to inflate rows, show toasts and reach FragmentHelper, and in the last click route it
     * is cast to LaunchActivity.
     */
    private Context context;


    public DeviceAdapter(List<Device> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return (null == devices ? 0 : devices.size());
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {
        holder.deviceNameTextView.setText(devices.get(position).getName());

        holder.deviceImeiTextView.setText(devices.get(position).getImei());

        // Plan expiration in seconds; the current time is brought to seconds as well by dividing
        // milliseconds by 1000.
        long timestamp = devices.get(position).getPlanexpirationtime();
        long currentTimestamp = new Date().getTime() / 1000;

        String planStr = "";
        // Three cases: 0 means no plan; a past time shows the finished label plus the elapsed
        // seconds as relative text (expiry 1000 and now 4600 give 3600); otherwise the active
        // label plus the expiry date. An expiry equal to now counts as active because the
        // difference is not above 0.
        if (timestamp == 0) {
            planStr = Utility.getTrans(R.string.noplan);
        } else if ((currentTimestamp - timestamp) > 0) {
            planStr = Utility.getTrans(R.string.finished_plan) + Utility.formatRelativeString(currentTimestamp - timestamp);
        } else {
            planStr = Utility.getTrans(R.string.active_plan) + Utility.formatDateTime(Utility.SHORT_DATETIME, timestamp);
        }

        holder.devicePlanTextView.setText(planStr);

        holder.deviceSerialTextView.setText(devices.get(position).getSerial());

        // The listener captures the position it was bound with and reads the device from the list
        // only when clicked.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Device device = devices.get(position);
                // The guarantee and master flags are strings compared with "true"; any other text
                // takes the else branch.
                if (device.getNeedguarantee().equals("true")) {
                    if (device.getIsmaster().equals("true")) {
                        if (Cache.isInternetAccess) {
                            MyToast.makeText(context, Utility.getTrans(R.string.fill_guarantee), Toast.LENGTH_LONG).show();
                            Bundle args = new Bundle();
                            args.putString("imei", device.getImei());
                            PolicyFragment policyFragment = new PolicyFragment();
                            policyFragment.setArguments(args);
                            FragmentHelper.getInstance(context).addToStack(policyFragment);
                        } else {
                            MyToast.makeText(context, Utility.getTrans(R.string.guarantee_need_internet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        MyToast.makeText(context, Utility.getTrans(R.string.guarantee_need_master), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An empty stored username sends the user to the info form, with the device
                    // IMEI and the stored agreement flag, which defaults to true.
                    String username = SharedPreferenceHelper.getSharedPreferenceString("username", "");
                    if (username.isEmpty()) {
                        if (Cache.isInternetAccess) {
                            boolean needagreement = SharedPreferenceHelper.getSharedPreferenceBoolean("needagreement", true);
                            MyToast.makeText(context, Utility.getTrans(R.string.fill_info), Toast.LENGTH_LONG).show();
                            Bundle args = new Bundle();
                            args.putString("imei", device.getImei());
                            args.putBoolean("needagreement", needagreement);
                            UserInfoFragment userInfoFragment = new UserInfoFragment();
                            userInfoFragment.setArguments(args);
                            FragmentHelper.getInstance(context).addToStack(userInfoFragment);
                        } else {
                            MyToast.makeText(context, Utility.getTrans(R.string.guarantee_need_internet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Stores the tapped IMEI as the default device, shows the tab layout, then
                        // pushes the dashboard fragment taken from Cache.
                        SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", device.getImei());
                        ((LaunchActivity) context).showTabLayout();
                        FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
                    }
                }
            }
        });
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the row's root layout params are not resolved against the
        // RecyclerView.
        View v = mInflater.inflate(R.layout.item_device_spinner, null);
        return new DeviceViewHolder(v);
    }

    /**
     * Holds the row's views, looked up once per inflated row, so binding only sets text and the
     * click listener.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView deviceNameTextView;
        public TextView deviceImeiTextView;
        public TextView devicePlanTextView;
        public TextView deviceSerialTextView;
        public LinearLayout mainLayout;

        public DeviceViewHolder(View itemView) {

            super(itemView);

            deviceNameTextView = (TextView) itemView.findViewById(R.id.device_name);
            deviceImeiTextView = (TextView) itemView.findViewById(R.id.device_imei);
            devicePlanTextView = (TextView) itemView.findViewById(R.id.device_plan);
            deviceSerialTextView = (TextView) itemView.findViewById(R.id.device_serial);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.device_item);
        }
    }
}
