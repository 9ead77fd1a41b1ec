/*
 * Lets the user view and edit the default device's configuration: name, vehicle brand, type and
 * colour, plate, email, phone number and data-send mode. onCreateView binds the views, loads
 * colour and car lists from raw files picked by language, then fills the form from the cached
 * config, or from the server when none is cached. Choosing a brand rebuilds the type spinner from
 * that brand's entry, and carType carries the saved type across that rebuild. Saving asks for
 * confirmation, builds a config through initDeviceConfig and sends it only if it differs from the
 * cached one. The cache takes the new config on a 204 reply.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.gson.internal.LinkedTreeMap;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.DeviceConfig;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceConfigFragment extends Fragment {

    /**
     * One colour per line of the chosen raw file. The list's order is the colour spinner's order.
     */
    private List<String> colorsList = new ArrayList<>();
    private List<String> brandsList = new ArrayList<>();
    /**
     * Each entry is comma separated, brand first and then its types, e.g. "A,B,C" is brand A with
     * types B and C. brandsList[i] is the first field of carsList[i], so a brand's position also
     * indexes its car entry.
     */
    private List<String> carsList;
    private List lettersList = Arrays.asList("الف", "ب", "پ", "ت", "ث", "ج", "چ", "ح", "خ", "د", "ذ", "ر", "ز", "ژ", "س", "ش", "ص", "ض", "ط", "ظ", "ع", "غ", "ف", "ق", "ک", "گ", "ل", "م", "ن", "و", "ه", "ی");
    /**
     * Type to select once the type spinner has been rebuilt for the saved brand. fillField sets it
     * and the brand listener reads it.
     */
    private String carType;
    private EditText nameEditText, plateEditText, emailEditText;
    private EditText country_code, input_number;
    private AppCompatSpinner dataSendSpinner, brandSpinner, typeSpinner, colorSpinner;
    private AppCompatSpinner countrySpinner;
    private LinearLayout edt_layout;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_config, null);

        ImageButton backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });
        // Must run first, because everything below uses the fields it assigns.
        bindViews(view, savedInstanceState);
        input_number.requestFocus();




        // The country spinner lists Cache.countriesList. Picking a country passes its position and
        // both phone fields to fillPhoneNumber.
        ArrayAdapter adaptercountry = new ArrayAdapter<>(view.getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);

        countrySpinner.setAdapter(adaptercountry);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              Utility.fillPhoneNumber(position, country_code, input_number);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        int colorsId;
        int carsId;
        // "fa" and "ar" get their own colour and car files. Any other language falls back to the
        // English files.
        if (Cache.getLanguage().equals("fa")) {
            colorsId = R.raw.colors;
            carsId = R.raw.cars;
        } else if(Cache.getLanguage().equals("ar")){
            colorsId = R.raw.colors_ar;
            carsId = R.raw.cars_ar;
        }else {
            colorsId = R.raw.colors_en;
            carsId = R.raw.cars_en;
        }

        colorsList = Utility.fileToList(colorsId);
        carsList = Utility.fileToList(carsId);



        // Keeps only the brand field of each entry, so brandsList has the same size and order as
        // carsList.
        for (String carinfo : carsList) {
            brandsList.add(carinfo.split(",")[0]);
        }
        ArrayAdapter<String> brandAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, brandsList);
        brandSpinner.setAdapter(brandAdapter);
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, colorsList);
        colorSpinner.setAdapter(colorAdapter);
        // The server is asked only when the device has no cached config. Otherwise the cached one
        // fills the form directly, and without a default device the form stays empty.
        if ( Cache.defaultDevice != null && Cache.defaultDevice.getDeviceConfig() == null) {

            Cache.api.getDeviceConfig(Cache.getDefaultImei()).enqueue(new Callback<HashMap>() {
                @Override
                public void onResponse(Call<HashMap> call, Response<HashMap> response) {
                    if (response.code() == 200) {
                        // The nested "config" JSON object is cast to Gson's LinkedTreeMap. Each
                        // key that is present is copied as a string; a missing key leaves that
                        // field unset.
                        LinkedTreeMap hashMap = (LinkedTreeMap) response.body().get("config");

                        if (hashMap != null) {
                            DeviceConfig config = new DeviceConfig();
                            config.setImei(Cache.getDefaultImei());

                            if (hashMap.containsKey("email"))
                                config.setEmail(hashMap.get("email").toString());

                            if (hashMap.containsKey("brand"))
                                config.setBrand(hashMap.get("brand").toString());

                            if (hashMap.containsKey("type"))
                                config.setType(hashMap.get("type").toString());

                            if (hashMap.containsKey("color"))
                                config.setColor(hashMap.get("color").toString());

                            if (hashMap.containsKey("datasendmode"))
                                config.setDatasendmode(hashMap.get("datasendmode").toString());

                            if (hashMap.containsKey("name"))
                                config.setName(hashMap.get("name").toString());

                            if (hashMap.containsKey("plateid"))
                                config.setPlateid(hashMap.get("plateid").toString());

                            if (hashMap.containsKey("phonenumber"))
                                config.setPhonenumber(hashMap.get("phonenumber").toString());

                            Cache.defaultDevice.setDeviceConfig(config);

                            fillField(Cache.defaultDevice.getDeviceConfig());
                        }

                        // The device is saved even when the reply holds no config object, and the
                        // form then stays empty.
                        Cache.defaultDevice.save();
                    } else {
                        // Falls back to the cached config, which was null when this request went
                        // out, so the form stays empty.
                        fillField(Cache.defaultDevice.getDeviceConfig());
                    }
                }

                @Override
                public void onFailure(Call<HashMap> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                    fillField(Cache.defaultDevice.getDeviceConfig());
                }
            });
        } else if (Cache.defaultDevice != null) {
            fillField(Cache.defaultDevice.getDeviceConfig());
        }

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Guards the index into carsList. Positions come from brandsList, whose order
                // matches carsList.
                if (position >= 0 && position < carsList.size()) {
                    String currentCar = carsList.get(position);
                    // The types are everything after the first comma, e.g. "A,B,C" gives [B, C].
                    // The saved type is then selected by its index in that list.
                    List<String> types = Arrays.asList(currentCar.substring(currentCar.indexOf(",") + 1).split(","));
                    ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, types);
                    typeSpinner.setAdapter(typeAdapter);
                    typeSpinner.setSelection(types.indexOf(carType));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button runs setConfigs. The negative one just closes the
                // dialog.
                MyAlertDialog alertDialog = new MyAlertDialog(getContext());
                alertDialog.setTitle(Utility.getTrans(R.string.save_configs_confirm));
                alertDialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setConfigs();
                    }
                }).setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
            }
        });
        return view;
    }

    private void setConfigs() {
        // Assumes Cache.defaultDevice is set. oldConfig is null when nothing is cached, and then
        // any valid new config is sent.
        final DeviceConfig oldConfig = Cache.defaultDevice.getDeviceConfig();
        final DeviceConfig newConfig = initDeviceConfig();
        // The cached config is replaced only once the server has taken the new one. The request
        // goes out only if validation passed and either nothing was cached or at least one field
        // differs.
        if (newConfig != null && (oldConfig == null ||
                !newConfig.getBrand().equals(oldConfig.getBrand()) ||
                !newConfig.getColor().equals(oldConfig.getColor()) ||
                !newConfig.getDatasendmode().equals(oldConfig.getDatasendmode()) ||
                !newConfig.getEmail().equals(oldConfig.getEmail()) ||
                !newConfig.getName().equals(oldConfig.getName()) ||
                !newConfig.getPhonenumber().equals(oldConfig.getPhonenumber()) ||
                !newConfig.getPlateid().equals(oldConfig.getPlateid()) ||
                !newConfig.getType().equals(oldConfig.getType()))) {

            // Every field is sent, not only the ones that changed.
            Call<Empty> call = Cache.api.setDeviceConfig(newConfig.getImei(),
                    newConfig.getName(),
                    newConfig.getBrand(),
                    newConfig.getType(),
                    newConfig.getColor(),
                    newConfig.getEmail(),
                    newConfig.getPhonenumber(),
                    newConfig.getPlateid(),
                    newConfig.getDatasendmode());
            call.enqueue(new Callback<Empty>() {
                @Override
                public void onResponse(Call<Empty> call, Response<Empty> response) {
                    // The server answers success with 204. Only then are the config cached and
                    // saved, the device's phone number updated and the toast shown. Any other code
                    // shows nothing.
                    if (response.code() == 204) {
                        Cache.defaultDevice.setDeviceConfig(newConfig);
                        Cache.defaultDevice.save();
                        Cache.defaultDevice.setPhonenumber(newConfig.getPhonenumber());
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.save_configs_success), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Empty> call, Throwable t) {
                    // Hides the progress layout and shows the check-internet toast. The cached
                    // config stays as it was.
                    Utility.hideProgressLayout(getContext());
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.check_internet), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The data-send spinner has two items. Position 0 stands for "max" and position 1 for "med",
     * in both fillField and initDeviceConfig.
     */
    private void bindViews(View view, Bundle savedInstanceState) {
        dataSendSpinner = view.findViewById(R.id.data_send_mode_spinner);
        List<String> items = new ArrayList<>();
        items.add(Utility.getTrans(R.string.momentary_desc));
        items.add(Utility.getTrans(R.string.optimum));
        ArrayAdapter<String> defaultSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, items);
        dataSendSpinner.setAdapter(defaultSpinnerAdapter);
        nameEditText = view.findViewById(R.id.name_edt);
        plateEditText = view.findViewById(R.id.plate_edit);
        emailEditText = view.findViewById(R.id.email_edt);
        brandSpinner = view.findViewById(R.id.brand_spinner);
        typeSpinner = view.findViewById(R.id.type_spinner);
        colorSpinner = view.findViewById(R.id.color_spinner);
        input_number = view.findViewById(R.id.phone_number_edt);
        country_code = view.findViewById(R.id.phone_country_code);
        edt_layout = view.findViewById(R.id.edt_layout);
        countrySpinner = view.findViewById(R.id.country_spinner);
    }

    private void fillField(DeviceConfig deviceConfig) {
        if (deviceConfig != null) {
            // "max" selects position 0 and any other value position 1.
            int dataSend = deviceConfig.getDatasendmode().equals("max") ? 0 : 1;
            dataSendSpinner.setSelection(dataSend);
            nameEditText.setText(deviceConfig.getName());
            String numberwithcountry = deviceConfig.getPhonenumber();
            // A stored number is split on a space into code and number, e.g. "44 1234" puts 1234
            // in the number field, "+44" in the code field and selects the spinner at "44"'s index
            // in Cache.codesList. Without a space the whole string is the number, the code
            // defaults to +98 and the spinner to position 0.
            String parts [] =  numberwithcountry.split(" ");
            if(parts.length>1){
                input_number.setText(parts[1]);
                country_code.setText("+" + parts[0]);
                countrySpinner.setSelection(Cache.codesList.indexOf(parts[0]));
            }else{
                input_number.setText(deviceConfig.getPhonenumber());
                country_code.setText("+98");
                countrySpinner.setSelection(0);
            }

            plateEditText.setText(deviceConfig.getPlateid());
            emailEditText.setText(deviceConfig.getEmail());
            // Gives -1 for a brand that is not in the list, and then the type spinner is not
            // touched here.
            int currentBrandIndex = brandsList.indexOf(deviceConfig.getBrand());
            if (currentBrandIndex >= 0 && currentBrandIndex < carsList.size())
            {
                String currentCar = carsList.get(currentBrandIndex);
                List<String> types = Arrays.asList(currentCar.substring(currentCar.indexOf(",") + 1 ).split(","));
                carType = deviceConfig.getType();
                // A brand that is already selected fires no listener, so its type is picked here.
                if (brandSpinner.getSelectedItemPosition() == currentBrandIndex)
                    typeSpinner.setSelection(types.indexOf(carType));
            }
            // A change of brand selection fires the brand listener, which rebuilds the type
            // spinner and selects carType.
            brandSpinner.setSelection(currentBrandIndex);
            colorSpinner.setSelection(colorsList.indexOf(deviceConfig.getColor()));
        }
    }

    /**
     * Builds a new config from the form. It returns null after a toast when the phone number or
     * email is invalid or a spinner has nothing selected, and then setConfigs sends nothing.
     */
    private DeviceConfig initDeviceConfig() {
        String code = country_code.getText().toString();
        String phone_number = input_number.getText().toString();
        // The country code and typed number are combined before validation. The normalized form is
        // what gets stored and sent.
        phone_number = Utility.normalizePhoneNumber(code, phone_number);
        if(!Utility.isPhoneNumberValid(phone_number)){
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_simcard), Toast.LENGTH_SHORT).show();
            return null;
        }
        String plateid = plateEditText.getText().toString();
        DeviceConfig config = new DeviceConfig();
        config.setImei(Cache.getDefaultImei());
        String dataSendMode = dataSendSpinner.getSelectedItemPosition() == 0 ? "max" : "med";
        config.setDatasendmode(dataSendMode);
        config.setName(nameEditText.getText().toString());

        config.setPhonenumber(phone_number);
        config.setPlateid(plateid);
        try {
            String email = emailEditText.getText().toString();
            // The pattern accepts only lower-case addresses with a 2 to 6 letter ending. An empty
            // email skips the check and is stored as empty.
            Pattern pattern = Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$");
            if (!email.isEmpty() && !pattern.matcher(email).matches()) {
                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                return null;
            }
            // A spinner with no selection returns null here, and toString then throws into the
            // catch, which shows the invalid-info toast.
            String brand = brandSpinner.getSelectedItem().toString();
            String type = typeSpinner.getSelectedItem().toString();
            String color = colorSpinner.getSelectedItem().toString();

            config.setEmail(email);
            config.setBrand(brand);
            config.setType(type);
            config.setColor(color);

        } catch (Exception e) {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_info), Toast.LENGTH_SHORT).show();
            return null;
        }

        return config;
    }
}
