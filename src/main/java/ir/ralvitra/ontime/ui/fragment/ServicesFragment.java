/*
 * Menu screen whose buttons each push another fragment onto the FragmentHelper stack: add
 * services, view services, and manage services. The manage section is shown, with a click
 * listener, only when Cache.isMaster() is true; for any other user it is set to GONE and no
 * listener is attached. The lifecycle overrides just call the superclass.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.ui.FragmentHelper;

public class ServicesFragment extends Fragment {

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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the layout's root to be a ViewGroup.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_service,null);

        // Visibility is set explicitly in both branches, so the layout's default visibility for
        // manageServicesLayout has no effect.
        if(Cache.isMaster()){
            view.findViewById(R.id.manageServicesLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.manageServicesFragment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentHelper.getInstance(getContext()).addToStack(ManageServicesFragment.getInstance());
                }
            });
        }else{
            view.findViewById(R.id.manageServicesLayout).setVisibility(View.GONE);
        }

        view.findViewById(R.id.addServicesFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new AddServicesFragment is created on each click, while the manage and view
                // screens come from getInstance().
                FragmentHelper.getInstance(getContext()).addToStack(new AddServicesFragment());
            }
        });

        view.findViewById(R.id.viewServicesFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance(getContext()).addToStack(ViewServicesFragment.getInstance());
            }
        });
        return  view;
    }
}
