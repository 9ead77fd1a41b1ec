/*
 * Lists the instances a user can sign in to and logs in to the one tapped. The tap sends a user
 * id, built by Utility.normalizeUserid from the instance id and the phone, together with the code,
 * Cache.fcmToken, platform, SDK level and language. On status 200 it stores the instance details
 * and returned credentials in shared preferences and swaps the launcher alias if the instance name
 * changed. It then rebuilds Cache.api, starts the socket on a new thread, cancels the Timer, saves
 * the devices, and opens either the device picker or the dashboard. A refused or failed login goes
 * back to PhoneVerifyFragment.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.API;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.ServiceGenerator;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Instance;
import ir.ralvitra.ontime.core.model.Verify;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.Timer;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;
import ir.ralvitra.ontime.ui.fragment.SelectDeviceFragment;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstanceAdapter extends RecyclerView.Adapter<InstanceAdapter.InstanceViewHolder> {

    /**
     * The clicked instance is read from this list at the position the row was bound with.
     */
    private List<Instance> instances;
    private Context context;
    /**
     * The phone and code are given at construction and sent unchanged with every row's login call.
     */
    private String phone;
    private String code;


    public InstanceAdapter(List<Instance> instances, Context context, String phone, String code) {
        this.instances = instances;
        this.context = context;
        this.phone = phone;
        this.code = code;
    }

    @Override
    public int getItemCount() {
        return instances.size();
    }

    @Override
    public void onBindViewHolder(InstanceViewHolder holder, final int position) {
        holder.instanceNameTextView.setText(instances.get(position).getFaname());

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Instance instance = instances.get(position);
                // The stored language code "prd" is sent as "da"; every other code passes through
                // unchanged.
                String locale = Cache.getLanguage();
                if (locale.equals("prd"))
                    locale = "da";
                // enqueue runs the call asynchronously; both callbacks use the adapter's context
                // for toasts and fragment navigation.
                Cache.api.loginByCode(Utility.normalizeUserid(instance.getInstanceid(), phone), code, Cache.fcmToken, "android", Build.VERSION.SDK_INT, locale).enqueue(new Callback<Verify>() {
                    @Override
                    public void onResponse(Call<Verify> call, Response<Verify> response) {
                        // Status 200 logs in. Any other status (the code refused) restarts from
                        // phone entry.
                        if (response.code() == 200) {
                            Cache.setInstance(instance);
                            SharedPreferenceHelper.setSharedPreferenceString("instance", instance.getInstanceid());
                            // The previous instance name, defaulting to "ontime", is read before
                            // it is overwritten below, so the alias swap knows which launcher
                            // component to disable.
                            String enNamePrev = SharedPreferenceHelper.getSharedPreferenceString("enname", "ontime");
                            SharedPreferenceHelper.setSharedPreferenceString("faname", instance.getFaname());
                            SharedPreferenceHelper.setSharedPreferenceString("enname", instance.getEnname());
                            SharedPreferenceHelper.setSharedPreferenceString("sms_number", instance.getSms_number());
                            SharedPreferenceHelper.setSharedPreferenceString("help_address", instance.getHelp_address());
                            SharedPreferenceHelper.setSharedPreferenceString("socket_address", instance.getSocket_address());
                            SharedPreferenceHelper.setSharedPreferenceString("contactus", instance.getContactus());
                            // Stores the same normalized user id that was sent with the login
                            // call.
                            SharedPreferenceHelper.setSharedPreferenceString("user_id", Utility.normalizeUserid(instance.getInstanceid(), phone));
                            // The API key, display name and agreement flag all come from the login
                            // response body.
                            SharedPreferenceHelper.setSharedPreferenceString("api_key", response.body().getApikey());
                            SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                            SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());
                            // Switch the launcher alias to the new instance's branding
                            if (!enNamePrev.toLowerCase().equals(instance.getEnname().toLowerCase())) {
                                try {
                                    // The new alias is enabled before the old one is disabled.
                                    // Each component name is the package prefix, then the
                                    // lower-cased instance name, then "Activity". DONT_KILL_APP
                                    // keeps the process running through the change.
                                    context.getPackageManager().setComponentEnabledSetting(new ComponentName("ir.ralvitra.ontime", "ir.ralvitra.ontime." + instance.getEnname().toLowerCase() + "Activity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                    context.getPackageManager().setComponentEnabledSetting(new ComponentName("ir.ralvitra.ontime", "ir.ralvitra.ontime." + enNamePrev.toLowerCase() + "Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                } catch (Exception ex) {
                                    MyToast.makeText(context, Utility.getTrans(R.string.update_app), Toast.LENGTH_LONG).show();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(startMain);
                                        }
                                    }, 2000);
                                }
                            }
                            // Recreated only after the preference writes above, replacing the
                            // client that made this login call.
                            Cache.api = ServiceGenerator.getInstance().createService(API.class, context);
                            // The socket connects on its own thread, so connectWebSocket does not
                            // block this callback.
                            Thread threadSocket = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SocketController.getInstance().connectWebSocket(context);
                                }
                            });
                            threadSocket.start();

                            // Timer.getInstance can return null, so a timer is cancelled only when
                            // one exists.
                            if (Timer.getInstance() != null) {
                                Timer.getInstance().cancel();
                            }

                            // The device list is kept in Cache, and each device is also saved one
                            // by one.
                            Cache.devices = response.body().getDevices();

                            for (Device device : response.body().getDevices()) {
                                device.save();
                            }

                            // Only a missing default device (null, not empty) opens the device
                            // picker, with skipRefresh set to true; otherwise the dashboard is
                            // pushed onto the stack.
                            if (SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null) == null) {
                                Fragment fragment = new SelectDeviceFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("skipRefresh", true);
                                fragment.setArguments(args);
                                FragmentHelper.getInstance(context).add(fragment);
                            } else {
                                FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
                            }
                        } else {
                            // Hides the progress overlay and shows the invalid-code toast before
                            // PhoneVerifyFragment is added.
                            Utility.hideProgressLayout(context);
                            MyToast.makeText(context, Utility.getTrans(R.string.invalid_vercode), Toast.LENGTH_LONG).show();
                            FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                        }
                    }

                    @Override
                    public void onFailure(Call<Verify> call, Throwable t) {
                        // A network failure takes the same way back as a refused code, but shows
                        // the check-internet message, passed as a resource id.
                        Utility.hideProgressLayout(context);
                        MyToast.makeText(context, R.string.check_internet, Toast.LENGTH_LONG).show();
                        FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                    }
                });
            }
        });
    }

    @Override
    public InstanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.item_instance_spinner, null);
        return new InstanceViewHolder(v);
    }

    /**
     * Holds the name text and the clickable layout of a row, looked up once per inflated row.
     */
    public class InstanceViewHolder extends RecyclerView.ViewHolder {

        public TextView instanceNameTextView;
        public LinearLayout mainLayout;

        public InstanceViewHolder(View itemView) {

            super(itemView);

            instanceNameTextView = (TextView) itemView.findViewById(R.id.instance_name);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.instance_item);
        }
    }
}
