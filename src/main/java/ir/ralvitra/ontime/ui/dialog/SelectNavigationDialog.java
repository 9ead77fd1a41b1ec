/*
 * Shows a navigation mode picker seeded from Cache.navigationType and stores the chosen mode
 * string in navType, which getnavType returns. Confirming is left to the caller, which handles
 * clicks on the public submit button field set during showDialog and closes the dialog with
 * dismissDialog. Both of these need showDialog to have run first.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.ui.component.CustomFontButton;

public class SelectNavigationDialog {

    private Dialog dialog;
    private String navType;
    private Activity activity;
    private RadioGroup radiogroup;
    public CustomFontButton button;
    private boolean initCheck = true;

    public void showDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_selectnavigation);
        // A null Cache.navigationType makes the switch below throw NullPointerException.
        navType = Cache.navigationType;
        radiogroup = (RadioGroup) dialog.findViewById(R.id.radiogroup);


        int checkedButtonId = 0; // unknown type: no button checked

        // Only "noNavigation", "walking" and "driving" select a button. Any other value keeps the
        // 0 id, and navType keeps that value until the user picks a mode.
        switch (navType) {
            case "noNavigation":
                checkedButtonId = R.id.nonavigation;
                break;
            case "walking":
                checkedButtonId = R.id.walkingnavigation;
                break;
            case "driving":
                checkedButtonId = R.id.drivingnavigation;
                break;
        }

        // Checked before the listener is attached, so this selection does not reach
        // onCheckedChanged.
        radiogroup.check(checkedButtonId);
        initCheck = false;

        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (initCheck)
                    return;

                // Keep these strings in step with the seeding switch above; a string that switch
                // does not match leaves no radio selected when it is read back from Cache.
                switch (checkedId) {
                    case R.id.nonavigation:
                        navType = "noNavigation";
                        break;
                    case R.id.walkingnavigation:
                        navType = "walking";
                        break;
                    case R.id.drivingnavigation:
                        navType = "driving";
                        break;
                }
            }
        });

        button = (CustomFontButton) dialog.findViewById(R.id.submitmap);

        // Back Button

        ImageButton back_btn = (ImageButton) dialog
                .findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back only closes the dialog; this class saves the chosen navType nowhere.
                dialog.dismiss();
            }
        });
        // END Back Button

        dialog.show();

    }

    public String getnavType() {
        return navType;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

}
