/*
 * Lists the entries held in Cache.instances and hands each row the phone and code taken from the
 * fragment's arguments. No network call is made, so Cache.instances must already be filled before
 * this fragment is shown. The host's tab layout is hidden on attach.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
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
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.adapter.InstanceAdapter;

public class SelectInstanceFragment extends Fragment {

    /**
     * Both stay null when the fragment has no arguments bundle and become "" when the bundle lacks
     * the key.
     */
    private String phone;
    private String code;

    /**
     * The cast requires the host to be a LaunchActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((LaunchActivity)getActivity()).hideTabLayout();
    }

    /**
     * Only calls through; the tab layout hidden in onAttach is not shown again here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_instance, null);

        if (getArguments() != null) {
            // containsKey guards each read, so a missing key gives "" rather than null.
            phone = getArguments().containsKey("phone") ? getArguments().getString("phone") : "";
            code = getArguments().containsKey("code") ? getArguments().getString("code") : "";
        }

        ImageButton backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getContext() instanceof  LaunchActivity){
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });

        // Runs after the arguments are read, so the adapter receives the phone and code set above.
        showInstances(view);

        return view;
    }

    private void showInstances(View view){
        RecyclerView instanceList = view.findViewById(R.id.instance_list);
        instanceList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the shared Cache.instances list as is, together with the current
        // context.
        InstanceAdapter instanceAdapter = new InstanceAdapter(Cache.instances,getContext() ,phone,code);
        instanceList.setAdapter(instanceAdapter);
    }
}
