/*
 * Collects a phone number, checks it locally and asks the server to send a verification code,
 * moving to VerificationFragment when the server answers 204. The fragment is its own Retrofit
 * callback: the submit click stores the normalized number in VerificationFragment.phone, enqueues
 * verifyPhone with this fragment and disables the button until onResponse or onFailure enables it
 * again. It also offers a language dialog, opened automatically once per process when no language
 * is saved, and a link to CheckDeviceFragment.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.LocaleHelper;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.ErrorDialog;
import ir.ralvitra.ontime.ui.dialog.LanguageDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneVerifyFragment extends Fragment implements Callback<Empty> {
    private Button submitBtn, languageBtn;
    private EditText input_number;
    private EditText country_code;
    private AppCompatSpinner countrySpinner;
    /**
     * Static, so it lasts for the whole process rather than one fragment instance, and the
     * automatic language dialog does not reappear when the fragment is recreated.
     */
    private static boolean firstRun = true;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((LaunchActivity) getActivity()).hideTabLayout();
        View view = inflater.inflate(R.layout.fragment_verify_phone, null);
        // The layout is forced left-to-right whatever the current locale.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ImageView appIcon = view.findViewById(R.id.appIcon);
        // Looks up a drawable named after Cache.ENNAME in lower case; getIdentifier returns 0 when
        // no such drawable exists, which falls back to the default icon.
        int resId = getContext().getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getContext().getPackageName());
        if (resId == 0)
            resId = R.drawable.icon;
        appIcon.setImageDrawable(getContext().getResources().getDrawable(resId));
        view.findViewById(R.id.check_device_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance(getContext()).add(new CheckDeviceFragment());
            }
        });
        String language = SharedPreferenceHelper.getSharedPreferenceString("language", "");
        // The dialog opens automatically only when both hold: no saved language and the first time
        // in this process.
        if (language.isEmpty() && firstRun) {
            firstRun = false;
            showLanguageDialog();
        }
        input_number = (EditText) view.findViewById(R.id.input_phone);
        country_code = (EditText) view.findViewById(R.id.country_code);
        input_number.requestFocus();
        final LinearLayout edt_layout = (LinearLayout) view.findViewById(R.id.edt_layout);
        input_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edt_layout.setBackgroundColor(Color.parseColor("#383838"));
            }
        });

        countrySpinner = view.findViewById(R.id.country_spinner);
        // The spinner lists Cache.countriesList and starts on the first entry; each selection
        // passes its position to Utility.fillPhoneNumber to fill the code and number fields.
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), R.layout.item_device_config_spinner,
                R.id.config_name, Cache.countriesList);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(0);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utility.fillPhoneNumber(position, country_code, input_number);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        submitBtn = (Button) view.findViewById(R.id.req_code_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phonenumber = input_number.getText().toString();
                String countrycode = country_code.getText().toString();
                // Validation runs on the joined country code and local number, so both fields
                // count toward whether the number is accepted.
                String completePhone = Utility.normalizePhoneNumber(countrycode, phonenumber);
                Log.e("completePhone", completePhone);
                if (Utility.isPhoneNumberValid(completePhone)) {
                    // Cache.isInternetAccess is checked before enqueuing; without it an error
                    // dialog is shown and no request is made.
                    if (Cache.isInternetAccess) {
                        // The number is stored before the request so VerificationFragment can read
                        // it once it is shown.
                        VerificationFragment.phone = completePhone;
                        Cache.api.verifyPhone(completePhone, "mobile").enqueue(PhoneVerifyFragment.this);
                        // Disabling the button blocks a second request while one is pending;
                        // onResponse or onFailure re-enable it.
                        submitBtn.setEnabled(false);
                        submitBtn.setText(Utility.getTrans(R.string.please_wait));
                    } else {
                        ErrorDialog errorDialog = new ErrorDialog();
                        errorDialog.showDialog(getActivity(), R.string.check_internet);
                    }
                } else {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_phonenumber), Toast.LENGTH_SHORT).show();
                }
            }
        });
        languageBtn = view.findViewById(R.id.language_btn);
        // The button label is a fixed text per saved code; "fa", an empty value and any unknown
        // code share the default branch.
        switch (language) {
            case "ar":
                languageBtn.setText("\u0627\u0644\u0639\u0631\u0628\u06cc\u0647");
                break;
            case "prd":
                languageBtn.setText("\u062f\u0631\u06cc");
                break;
            case "ps":
                languageBtn.setText("\u067e\u0634\u062a\u0648");
                break;
            case "en":
                languageBtn.setText("English");
                break;
            case "fa":
            default:
                languageBtn.setText("\u0641\u0627\u0631\u0633\u06cc");
                break;
        }
        languageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        return view;
    }

    @Override
    public void onResponse(Call<Empty> call, Response<Empty> response) {
        // 204 moves on to code entry. Any other status restores the button so the user can try
        // again.
        if (response.code() == 204) {
            FragmentHelper.getInstance(getActivity()).add(new VerificationFragment());

        } else {
            submitBtn.setText(Utility.getTrans(R.string.get_vercode));
            submitBtn.setEnabled(true);
        }
    }

    @Override
    public void onFailure(Call<Empty> call, Throwable t) {
        // A network failure hides the progress layout, shows the internet error and restores the
        // button just as a non-204 response does.
        Utility.hideProgressLayout(getContext());
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.showDialog(getActivity(), R.string.check_internet);
        submitBtn.setText(Utility.getTrans(R.string.get_vercode));
        submitBtn.setEnabled(true);
    }

    /**
     * Choosing a language here only sets the locale on the device, with no server update and no
     * check against the current language.
     */
    private void showLanguageDialog() {
        final Activity activity = getActivity();
        final LanguageDialog dialog = new LanguageDialog();
        dialog.showDialog(activity);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocaleHelper.setNewLocale(dialog.getLanguage(), activity);
                dialog.dismissDialog();
            }
        };
        dialog.button.setOnClickListener(listener);
        dialog.image.setOnClickListener(listener);
    }
}
