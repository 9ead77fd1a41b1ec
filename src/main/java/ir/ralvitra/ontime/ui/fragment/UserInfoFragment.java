/*
 * Collects first name, last name and gender, joins them into one full name with a gender title in
 * front, and sends it to the server as the user's name. A 204 reply stores the "imei" argument as
 * the default device and clears the whole back stack. It then shows the tab layout and adds the
 * dashboard. When the "needagreement" argument is true it also opens an agreement dialog whose
 * accept button starts an SMS intent. Both values are read from the arguments, so the fragment
 * must be created with an arguments bundle.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SMSProtocol;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoFragment extends Fragment {

    /**
     * Built at field initialization; index 0 is male and 1 female, matching the title switch
     * below.
     */
    private List<String> gendersList = Arrays.asList(Utility.getTrans(R.string.male),Utility.getTrans(R.string.female));
    /**
     * The field keeps the spinner so the submit listener can read the chosen position.
     */
    private AppCompatSpinner genderSpinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View userInfoView = inflater.inflate(R.layout.fragment_userinfo, null);
        genderSpinner = userInfoView.findViewById(R.id.gender_spinner);

        // Each gender string is shown in the config_name view of the item layout.
        ArrayAdapter gendersAdapter = new ArrayAdapter(getContext(),R.layout.item_device_config_spinner,R.id.config_name,gendersList);
        genderSpinner.setAdapter(gendersAdapter);

        Button submitButton = userInfoView.findViewById(R.id.submit_userinfo_btn);
        ImageButton backButton = userInfoView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getContext() instanceof LaunchActivity){
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on each click and kept final so the success callback can store it.
                final String defaultImei = getArguments().getString("imei");

                String name = ((EditText)userInfoView.findViewById(R.id.name_edt)).getText().toString();
                // Only an empty string is rejected; the text is not trimmed before the check.
                if(name.isEmpty()){
                    MyToast.makeText(getContext(),Utility.getTrans(R.string.enter_name),Toast.LENGTH_LONG).show();
                    return;
                }
                String lName = ((EditText)userInfoView.findViewById(R.id.lastname_edt)).getText().toString();
                if(lName.isEmpty()){
                    MyToast.makeText(getContext(),Utility.getTrans(R.string.enter_last_name),Toast.LENGTH_LONG).show();
                    return;
                }
                String title = "";

                // A negative position means no item is selected; the user is told to pick a
                // gender.
                if(genderSpinner.getSelectedItemPosition()<0){
                    MyToast.makeText(getContext(),Utility.getTrans(R.string.select_gender),Toast.LENGTH_LONG).show();
                    return;
                }

                switch (genderSpinner.getSelectedItemPosition()){
                    case 0:
                        title += Utility.getTrans(R.string.mr);
                        break;
                    case 1:
                        title += Utility.getTrans(R.string.ms);
                        break;
                }

                // The title is joined with no separator: with position 0, name "A" and last name
                // "B", fullName is the mr string followed by "A B".
                String fullName = title + name + " " + lName;

                // Any exception thrown while building or sending the request is caught here and
                // ignored.
                try {
                    // Falls back to the literal "00001guest" when no user id has been stored.
                    String uId = SharedPreferenceHelper.getSharedPreferenceString("user_id","00001guest");
                    Call<Empty> call = Cache.api.updateUser(uId, fullName, null);
                    call.enqueue(new Callback<Empty>() {
                        @Override
                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                            // Only 204 counts as success; any other status does nothing.
                            if(response.code() ==204){
                                MyToast.makeText(getContext(),Utility.getTrans(R.string.save_info_success),Toast.LENGTH_LONG).show();
                                // The default IMEI is stored only after the server accepts the
                                // name.
                                SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", defaultImei);
                                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes
                                // every entry on the back stack before the dashboard is added.
                                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ((LaunchActivity)getActivity()).showTabLayout();

                                FragmentHelper.getInstance(getContext()).add(Cache.getDashboardFragment());
                                // A missing "needagreement" key reads as false, so no dialog is
                                // shown.
                                if(getArguments().getBoolean("needagreement")) {
                                    final String alertTitle = Utility.getTransWithParams(R.string.poweroff_obligation,Cache.FANAME);
                                    MyAlertDialog dialog = new MyAlertDialog(getContext());
                                    dialog.setTitle(alertTitle);
                                    dialog.setMessage(Utility.getTransWithParams(R.string.obligation_info,Utility.getDomainName()));
                                            dialog.setPositiveButton(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Any exception from starting the SMS intent is
                                                    // caught and printed.
                                                    try {
                                                        SMSProtocol.showSMSIntent(getContext(),alertTitle);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, Utility.getTrans(R.string.i_agree)).setNegativeButton(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                }
                                            }, Utility.getTrans(R.string.i_disagree));
                                    dialog.show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Empty> call, Throwable t) {
                            // On failure only the progress layout is hidden; the user stays on
                            // this screen.
                            Utility.hideProgressLayout(getContext());
                        }
                    });
                }catch (Exception e){

                }
            }
        });

        return userInfoView;
    }
}
