/*
 * Registers a device from a form holding its serial and two phone numbers, one for the SIM card
 * and one for the master, each with a country code chosen from a spinner. On submit the serial
 * must match the pattern and both normalized numbers must be valid, checked in that order. The
 * inputs are then locked and initDevice is called: a 204 reply moves to PhoneVerifyFragment, while
 * any other reply or a failure unlocks the inputs. The views live in static fields, so they always
 * point at the most recently created instance. The Timer singleton is cancelled both on the back
 * link and in onDestroy.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.Timer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckDeviceFragment extends Fragment {
    /**
     * These are static and reassigned on every onCreateView; the request callbacks read them when
     * they fire, not when the request starts.
     */
    public static Button submitBtn;
    public static EditText serial, master, simcard, master_country, simcard_country;

    /**
     * The two spinners are separate instances, but both are filled from the same country list.
     */
    private AppCompatSpinner masterSpinner, simcardSpinner;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_check_device, null);
        // The layout is forced to left-to-right, so number and code fields keep their order under
        // a right-to-left locale.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        //---change icon--------
        ImageView appIcon = view.findViewById(R.id.appIcon);
        // This looks for a drawable named after the lowercased Cache.ENNAME; getIdentifier returns
        // 0 when there is none, which selects the default icon.
        int resId = getContext().getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getContext().getPackageName());
        if (resId == 0)
            resId = R.drawable.icon;
        appIcon.setImageDrawable(getContext().getResources().getDrawable(resId));

        // The back link opens phone verification and cancels the timer only if one has been
        // created.
        view.findViewById(R.id.back_to_phone_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                if (Timer.getInstance() != null)
                    Timer.getInstance().cancel();
            }
        });

        // The serial must be exactly 8 or 10 digits: "12345678" passes, while "123456789" (9
        // digits) or any letter fails, since the pattern is anchored at both ends.
        Pattern serialPat = Pattern.compile("^(\\d{8}|\\d{10})$");

        submitBtn = view.findViewById(R.id.req_code_btn);
        serial = view.findViewById(R.id.input_imei);
        simcard = view.findViewById(R.id.input_phone);
        master = view.findViewById(R.id.input_master);
        simcard_country = view.findViewById(R.id.simcard_country_code);
        master_country = view.findViewById(R.id.master_country_code);

        // Focus starts on the SIM card number.
        simcard.requestFocus();

        simcardSpinner = (AppCompatSpinner) view.findViewById(R.id.simcard_country_spinner);
        // The spinner position is an index into Cache.countriesList, which Utility.fillPhoneNumber
        // receives along with the code and number fields it fills.
        ArrayAdapter simcardAdapter = new ArrayAdapter(getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        simcardSpinner.setAdapter(simcardAdapter);
        // Both spinners start at the first country in the list.
        simcardSpinner.setSelection(0);
        simcardSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // A selection fills the SIM card's country code field and number field for that
                // country.
                Utility.fillPhoneNumber(position, simcard_country, simcard);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        masterSpinner = (AppCompatSpinner) view.findViewById(R.id.master_country_spinner);
        ArrayAdapter masterAdapter = new ArrayAdapter(getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        masterSpinner.setAdapter(masterAdapter);
        masterSpinner.setSelection(0);
        masterSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // This works the same way for the master's country code and number fields.
                Utility.fillPhoneNumber(position, master_country, master);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide keyboard
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }


                // The raw numbers are read first, and each is then joined with its country code
                // field by normalizePhoneNumber.
                String simcardNumber = simcard.getText().toString();
                String masterNumber = master.getText().toString();

                String simcardPhone = Utility.normalizePhoneNumber(simcard_country.getText().toString(), simcardNumber);
                String masterPhone = Utility.normalizePhoneNumber(master_country.getText().toString(), masterNumber);

                // The checks run serial, then SIM card, then master; the first one to fail shows
                // its toast and stops, and no field is disabled.
                Matcher serNumMat = serialPat.matcher(serial.getText().toString());
                if (serNumMat.matches()) {

                    if (Utility.isPhoneNumberValid(simcardPhone)) {
                        if (Utility.isPhoneNumberValid(masterPhone)) {
                            // Every input and the button are disabled before the request, so the
                            // values can't change or be resent while it is pending.
                            serial.setEnabled(false);
                            simcard.setEnabled(false);
                            master.setEnabled(false);
                            simcard_country.setEnabled(false);
                            master_country.setEnabled(false);
                            submitBtn.setEnabled(false);
                            // The serial is sent as typed, the master number is passed once more
                            // through normalizeUserid with Cache.INSTANCE, and the SIM card number
                            // is sent as normalized.
                            Cache.api.initDevice(serial.getText().toString(), Utility.normalizeUserid(Cache.INSTANCE, masterPhone), simcardPhone).enqueue(new Callback<Empty>() {
                                @Override
                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                    // Only 204 means the device was set up; the fields stay
                                    // disabled because the screen is replaced.
                                    if (response.code() == 204) {
                                        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                                        MyToast.makeText(getContext(), Utility.getTrans(R.string.init_success), Toast.LENGTH_LONG).show();
                                    } else {
                                        // Any other response re-enables the serial, phone and
                                        // country code fields and submit button, then hides the
                                        // progress layout.
                                        serial.setEnabled(true);
                                        master.setEnabled(true);
                                        simcard.setEnabled(true);
                                        simcard_country.setEnabled(true);
                                        master_country.setEnabled(true);
                                        submitBtn.setEnabled(true);
                                        Utility.hideProgressLayout(getContext());
                                    }
                                }

                                @Override
                                public void onFailure(Call<Empty> call, Throwable t) {
                                    // A network failure unlocks the same six views as a non-204
                                    // reply, so the user can correct the form and submit again.
                                    serial.setEnabled(true);
                                    master.setEnabled(true);
                                    simcard.setEnabled(true);
                                    simcard_country.setEnabled(true);
                                    master_country.setEnabled(true);
                                    submitBtn.setEnabled(true);
                                    Utility.hideProgressLayout(getContext());
                                }
                            });

                        } else {
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_master), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_simcard), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_serial), Toast.LENGTH_SHORT).show();
                }


            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // The timer is also cancelled when the fragment is destroyed, so it doesn't keep running
        // after the screen is gone.
        super.onDestroy();
        if (Timer.getInstance() != null)
            Timer.getInstance().cancel();
    }
}
