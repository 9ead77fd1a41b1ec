/*
 * Shows the user's devices in a list, first refreshing them from the server when
 * Cache.isInternetAccess is set and the arguments do not ask to skip the refresh. A 200 reply does
 * several things in turn. It stores the user's name and agreement flag in shared preferences and
 * replaces Cache.devices. It saves each device and swaps Cache.defaultDevice for the fresh object
 * with the same IMEI, keeping the position it already had. The list is bound to Cache.devices
 * either at once or only after that reply, so a failed or non-200 refresh binds no adapter. The
 * host's tab layout is hidden while this fragment is attached.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Position;
import ir.ralvitra.ontime.core.model.Verify;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.adapter.DeviceAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectDeviceFragment extends Fragment {

    /**
     * The cast requires the host activity to be a LaunchActivity; any other host throws
     * ClassCastException on attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((LaunchActivity)getActivity()).hideTabLayout();
    }

    /**
     * Shows the tab layout again, undoing the hide done in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((LaunchActivity)getActivity()).showTabLayout();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout params on the XML root are not resolved
        // against the container.
        final View view = inflater.inflate(R.layout.fragment_select_device, null);
        View selectLayout = view.findViewById(R.id.select_layout);
        // Forces left-to-right order on the selection area and the back button, whatever direction
        // the app's locale would give them.
        selectLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        ImageButton backButton = view.findViewById(R.id.back_btn);
        backButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is delegated to the activity only when the context is a LaunchActivity;
                // otherwise the click does nothing.
                if(getContext() instanceof LaunchActivity){
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });

        // Stays false unless an arguments bundle exists and carries skipRefresh set to true.
        boolean skipRefresh = false;
        if(getArguments()!=null && getArguments().getBoolean("skipRefresh",false)){
            skipRefresh = true;
        }
        Log.v("skipRefresh", String.valueOf(skipRefresh));


        // Without internet access, or when skipping, the list is built straight from whatever
        // Cache.devices already holds.
        if(Cache.isInternetAccess && !skipRefresh) {
            // The stored user id defaults to null when none has been saved.
            Call<Verify> call = Cache.api.getDevices(SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
            call.enqueue(new Callback<Verify>() {
                @Override
                public void onResponse(Call<Verify> call, Response<Verify> response) {
                    if (response.code() == 200) {
                        SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                        SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());

                        // Assigned before the loop, so the adapter built in showDevices uses this
                        // same list.
                        Cache.devices = response.body().getDevices();
                        for (Device device : response.body().getDevices()) {
                            device.save();
                            // When a device's IMEI equals the default IMEI, the old default's
                            // position is copied onto the new object so the last known position
                            // survives the refresh; Cache.defaultDevice must be non-null when a
                            // match is found.
                            if(device.getImei().equals(Cache.getDefaultImei())) {
                                Position position = Cache.defaultDevice.getPosition();
                                Cache.defaultDevice = device;
                                Cache.defaultDevice.setPosition(position);
                            }
                        }
                        showDevices(view);
                    }
                }

                @Override
                public void onFailure(Call<Verify> call, Throwable t) {
                    // On failure only the progress layout is hidden; no list is bound.
                    Utility.hideProgressLayout(getContext());
                }
            });
        }else{
            showDevices(view);
        }

        return view;
    }

    /**
     * Binds a new adapter over Cache.devices; onCreateView reaches this at most once, on either
     * path.
     */
    private void showDevices(View view){
        RecyclerView deviceList = view.findViewById(R.id.device_list);
        deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        DeviceAdapter deviceAdapter = new DeviceAdapter(Cache.devices,getContext());
        deviceList.setAdapter(deviceAdapter);
    }

}
