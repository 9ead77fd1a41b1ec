/*
 * Collects a vehicle owner's personal details and vehicle details for a device, and sends them to
 * the server to register a guarantee. Colour and car lists are read from raw resources chosen by
 * the app language, and each car line supplies both a brand and its types. If a user id is stored,
 * a server lookup pre-fills the personal fields. The accept button checks the fields in a fixed
 * order and stops at the first failure with a toast. Only after a 204 reply does it save the
 * device as the default, clear the back stack and open the dashboard.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.Guarantee;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuaranteeFragment extends Fragment {

    private List<String> lettersList= Arrays.asList("الف","ب","پ","ت","ث","ج","چ","ح","خ","د","ذ","ر","ز","ژ","س","ش","ص","ض","ط","ظ","ع","غ","ف","ق","ک","گ","ل","م","ن","و","ه","ی");
    /**
     * Display labels for the gender spinner, kept in the same order as gendersAPIList so one
     * spinner position indexes both lists.
     */
    private List<String> gendersList= Arrays.asList(Utility.getTrans(R.string.male),Utility.getTrans(R.string.female));
    private List<String> gendersAPIList=Arrays.asList("مرد","زن");
    /**
     * Each entry is one comma-separated car line with the brand first and its types after it; the
     * brand listener and the accept handler both look it up by brand spinner position.
     */
    private List<String> carsList;
    /**
     * Replaced in onCreateView; the colour spinner and the accept handler share its order, so a
     * spinner position is also an index into this list.
     */
    private List<String> colorsList=new ArrayList<>();

    private AppCompatSpinner genderSpinner;
    private AppCompatSpinner brandSpinner;
    private AppCompatSpinner typeSpinner;
    private AppCompatSpinner colorSpinner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view=inflater.inflate(R.layout.fragment_guarantee,null);

        int colorsFile,carsFile;
        // Picks the localized resource pair: "fa" uses the base files, "ar" the _ar files, and any
        // other language falls back to the _en files.
        if(Cache.getLanguage().equals("fa")){
            colorsFile=R.raw.colors;
            carsFile=R.raw.cars;
        }else if(Cache.getLanguage().equals("ar")){
            colorsFile=R.raw.colors_ar;
            carsFile=R.raw.cars_ar;
        }else{
            colorsFile=R.raw.colors_en;
            carsFile=R.raw.cars_en;
        }

        colorsList=Utility.fileToList(colorsFile);
        carsList=Utility.fileToList(carsFile);

        List<String> brandsList=new ArrayList<>();
        // Keeps only the text before the first comma, so a line "A,B,C" yields brand "A" at the
        // same index as its line in carsList.
        for(String car:carsList){
            brandsList.add(car.split(",")[0]);
        }

        genderSpinner=view.findViewById(R.id.gender_spinner);
        ArrayAdapter<String> gendersAdapter= new ArrayAdapter<>(getContext(),R.layout.item_device_config_spinner,R.id.config_name,gendersList);
        genderSpinner.setAdapter(gendersAdapter);

        brandSpinner=view.findViewById(R.id.brand_spinner);
        ArrayAdapter<String> brandsAdapter= new ArrayAdapter<>(getContext(),R.layout.item_device_config_spinner,R.id.config_name,brandsList);
        brandSpinner.setAdapter(brandsAdapter);

        typeSpinner=view.findViewById(R.id.type_spinner);

        // Without a stored user id the fields are not pre-filled, and the accept button later
        // sends nothing.
        String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
        if(userId!=null){
            Cache.api.getUserInfo(userId).enqueue(new Callback<Guarantee>() {
                @Override
                public void onResponse(Call<Guarantee> call, Response<Guarantee> response) {
                    // Only a 200 reply fills the fields; other codes and network failures leave
                    // them as the user typed them.
                    if(response.code() == 200){
                        ((EditText)view.findViewById(R.id.email_edt)).setText(response.body().getEmail());
                        ((EditText)view.findViewById(R.id.nationalid_edt)).setText(response.body().getNationalid());
                        ((EditText)view.findViewById(R.id.name_edt)).setText(response.body().getName());
                        ((EditText)view.findViewById(R.id.lastname_edt)).setText(response.body().getLastname());
                        // Selects the position whose API value equals the gender text returned
                        // by the server.
                        genderSpinner.setSelection(gendersAPIList.indexOf(response.body().getGender()));

                    }
                }

                @Override
                public void onFailure(Call<Guarantee> call, Throwable t) {

                }
            });
        }

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps a stale or out-of-range position from throwing when it
                // reads carsList.
                if(position>=0 && position<carsList.size()){
                    String carData=carsList.get(position);
                    // Drops the brand and its comma, so "A,B,C" becomes "B,C" and the type spinner
                    // gets ["B","C"].
                    carData=carData.substring(carData.indexOf(",")+1);
                    ArrayAdapter<String> typesAdapter= new ArrayAdapter<>(getContext(),R.layout.item_device_config_spinner,R.id.config_name,Arrays.asList(carData.split(",")));
                    typeSpinner.setAdapter(typesAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        colorSpinner=view.findViewById(R.id.color_spinner);
        ArrayAdapter<String> colorAdapter= new ArrayAdapter<>(getContext(),R.layout.item_device_config_spinner,R.id.config_name,colorsList);
        colorSpinner.setAdapter(colorAdapter);

        final AppCompatCheckBox acceptCheckBox=view.findViewById(R.id.accept_guarantee_check);
        Button acceptButton=view.findViewById(R.id.accept_policy_btn);

        acceptCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the button area's space in the layout while it
                // is hidden.
                if(acceptCheckBox.isChecked()){
                    view.findViewById(R.id.accept_policy_btn_layout).setVisibility(View.VISIBLE);
                }else {
                    view.findViewById(R.id.accept_policy_btn_layout).setVisibility(View.INVISIBLE);
                }
            }
        });

        ImageButton backBtn=view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back only works when the fragment is hosted by LaunchActivity; in any
                // other host the button does nothing.
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity)getContext()).onBackPressed();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The caller must pass arguments containing "imei"; this is the device the
                // guarantee is saved for.
                String imei=getArguments().getString("imei");

                String name=((EditText)view.findViewById(R.id.name_edt)).getText().toString();
                if(name.isEmpty()){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.enter_master_name), Toast.LENGTH_LONG).show();
                    return;
                }
                String lastname=((EditText)view.findViewById(R.id.lastname_edt)).getText().toString();
                if(lastname.isEmpty()){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.enter_master_lastname), Toast.LENGTH_LONG).show();
                    return;
                }
                if(genderSpinner.getSelectedItemPosition()<0){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.select_master_gender), Toast.LENGTH_LONG).show();
                    return;
                }
                // Converts the shown label to the value the API expects by using the same position
                // in gendersAPIList.
                String gender=gendersAPIList.get(genderSpinner.getSelectedItemPosition());
                // Requires exactly ten ASCII digits: "0012345678" passes, while "12345" or digits
                // from other scripts fail.
                Pattern nationalIdPattern=Pattern.compile("^\\d{10}$");
                String nationalId=((EditText)view.findViewById(R.id.nationalid_edt)).getText().toString();

                if(nationalId.isEmpty() || !nationalIdPattern.matcher(nationalId).matches()){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_national_code), Toast.LENGTH_LONG).show();
                    return;
                }
                Pattern emailPattern=Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$");
                String email=((EditText)view.findViewById(R.id.email_edt)).getText().toString().toLowerCase();
                if(!email.isEmpty() && !emailPattern.matcher(email).matches()){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_email), Toast.LENGTH_LONG).show();
                    return;
                }

                if(brandSpinner.getSelectedItemPosition()<0){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.select_brand), Toast.LENGTH_LONG).show();
                    return;
                }
                // The brand is read from carsList by position rather than from the adapter, which
                // works because brandsList was built in the same order.
                String brand=carsList.get(brandSpinner.getSelectedItemPosition()).split(",")[0];

                if(typeSpinner.getSelectedItemPosition()<0){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.select_type), Toast.LENGTH_LONG).show();
                    return;
                }
                // The type comes from the adapter item, because the type list is rebuilt each time
                // a brand is selected.
                String type=typeSpinner.getSelectedItem().toString();

                if(colorSpinner.getSelectedItemPosition()<0){
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.select_color), Toast.LENGTH_LONG).show();
                    return;
                }
                String color=colorsList.get(colorSpinner.getSelectedItemPosition());

                // The plate is sent as typed, with no check; it may be empty.
                String plate = ((EditText)view.findViewById(R.id.plate_edit)).getText().toString();

                String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
                if(userId!=null){
                    try {
                        Cache.api.addGuarantee(imei, userId, name, lastname, gender,nationalId, URLEncoder.encode(email, "UTF-8"),brand,type,color,plate).enqueue(new Callback<Empty>() {
                            @Override
                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                // Success is signalled by 204 No Content; any other code leaves
                                // the screen as it is, with no message.
                                if(response.code() == 204){
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.save_info_success), Toast.LENGTH_LONG).show();
                                    // Makes this device the app's default from now on.
                                    SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", imei);
                                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears
                                    // the whole back stack before the dashboard is added.
                                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    ((LaunchActivity)getActivity()).showTabLayout();
                                    FragmentHelper.getInstance(getContext()).add(Cache.getDashboardFragment());
                                }
                            }

                            @Override
                            public void onFailure(Call<Empty> call, Throwable t) {
                                // A network failure only logs the error and hides the progress
                                // overlay; the user gets no toast.
                                Log.e("FAILED","FAILED");
                                Utility.hideProgressLayout(getContext());
                            }
                        });
                    } catch (Exception e) {

                    }
                }

            }
        });

        return view;
    }
}
