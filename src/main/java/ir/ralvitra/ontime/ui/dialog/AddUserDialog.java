/*
 * Builds and shows a dialog for entering a phone number with a country picker. It exposes its
 * submit button and input fields so the caller can attach the submit action and read the number.
 * showDialog must run first, since every field is set there.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.component.CustomFontButton;

public class AddUserDialog {

    private Dialog dialog;
    private AppCompatSpinner countrySpinner;
    private EditText input_number;
    private EditText country_code;
    /**
     * Public and given no listener here; the caller decides what submit does.
     */
    public CustomFontButton button;
    private LinearLayout edt_layout;
    private Activity activity;

    public void showDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_adduser);

        input_number = dialog.findViewById(R.id.input_user);
        country_code = dialog.findViewById(R.id.user_country_code);
        edt_layout = dialog.findViewById(R.id.edt_layout);

        input_number.requestFocus();

        countrySpinner = dialog.findViewById(R.id.country_spinner);
        // Raw ArrayAdapter over the cached country list, showing each entry in the config_name
        // text view of the row layout.
        ArrayAdapter countryAdapter =
                new ArrayAdapter(dialog.getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setSelection(0);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the position of the selected entry in Cache.countriesList to
                // fillPhoneNumber, together with both fields.
                Utility.fillPhoneNumber(i, country_code, input_number);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        button = dialog.findViewById(R.id.submit);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only dismisses; nothing is submitted.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Both getters return null until showDialog has run.
     */
    public EditText getInput_number() {
        return input_number;
    }

    public EditText getCountry_code() {
        return country_code;
    }
}
