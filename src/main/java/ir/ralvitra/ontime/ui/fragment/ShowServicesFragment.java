/*
 * Fetches the Pm records for the default device's IMEI and one service type, and shows one
 * inflated row per record in a scrolling layout. The type comes from the "serviceType" argument
 * read in onCreateView. The same type string is looked up as a string resource name to label the
 * add button, so it must match a string resource. Rows appear only after a 200 reply; a failure
 * just hides the progress layout.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Pm;
import ir.ralvitra.ontime.ui.LaunchActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowServicesFragment extends Fragment {

    /**
     * Container the rows are added to; it is set in onCreateView before the request is sent, so
     * the callback can use it.
     */
    private LinearLayout layout;
    private String serviceType;

    /**
     * Any value set here is overwritten in onCreateView by the "serviceType" argument.
     */
    public void setServiceType(String serviceType){
        this.serviceType = serviceType;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services_manage,null);

        ImageButton backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getContext() instanceof LaunchActivity){
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });


        // getArguments() must be non-null here; a missing key gives "".
        serviceType = getArguments().getString("serviceType","");

        layout = view.findViewById(R.id.scroll_layout);
        // The request uses the IMEI that Cache.getDefaultImei() returns when the fragment is
        // created.
        Call<List<Pm>> call = Cache.api.getPm(Cache.getDefaultImei(),serviceType,0L);
        call.enqueue(new Callback<List<Pm>>() {
            @Override
            public void onResponse(Call<List<Pm>> call, Response<List<Pm>> response) {
                // Non-200 replies are ignored and leave the layout as it was.
                if(response.code()==200){
                    showPms(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<Pm>> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
            }
        });



        ((Button)view.findViewById(R.id.add_service_btn)).setText(getString(getResources().getIdentifier(serviceType, "string", getContext().getPackageName())));


        return view ;
    }

    /**
     * Clears earlier rows first, so a repeated call does not duplicate them; a null list leaves
     * the layout empty. Any exception while building rows is caught and printed, keeping the rows
     * added so far. When pm.getPmkey() names no drawable, getIdentifier returns 0 and the icon
     * stays empty.
     */
    private void showPms(List<Pm> pmList){
        try {
            layout.removeAllViews();

            if(pmList!=null) {
                for (Pm pm : pmList) {
                    // Each row is inflated without a parent and then appended with addView.
                    View pmLayout = getLayoutInflater(null).inflate(R.layout.pm_layout_item, null);
                    ((ImageView) pmLayout.findViewById(R.id.icon)).setImageResource(getResources().getIdentifier(pm.getPmkey(), "drawable", getContext().getPackageName()));
                    ((TextView) pmLayout.findViewById(R.id.service_label)).setText(Utility.formatDateTime(Utility.SHORT_DATETIME, pm.getTime()));
                    ((TextView) pmLayout.findViewById(R.id.time_label)).setText(Utility.removeInstance(pm.getUserid()));
                    layout.addView(pmLayout);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
