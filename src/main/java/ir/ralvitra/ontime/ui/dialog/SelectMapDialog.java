/*
 * Shows a map style picker whose radio group starts on the cached default and records the user's
 * choice in mapType. The dialog only tracks the choice: the caller attaches a handler to the
 * public submit button, reads getMapType and closes the dialog with dismissDialog. The button
 * field, getMapType's tracked value and dismissDialog all depend on showDialog having run, since
 * dialog, button and mapType are assigned there.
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

public class SelectMapDialog {

    private Dialog dialog;
    private String mapType;
    private Activity activity;
    private RadioGroup radiogroup;
    public CustomFontButton button;
    private boolean initCheck = true;

    public void showDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_selectmap);
        // Switching on a String throws NullPointerException when it is null, so Cache.defaultMap
        // must be set before this runs.
        mapType = Cache.defaultMap;
        radiogroup = (RadioGroup) dialog.findViewById(R.id.radiogroup);


        // An unrecognised value, for example "terrain", checks the streets button while mapType
        // stays "terrain" until the user picks another style.
        int checkedButtonId = R.id.streetsmap; // default

        switch (mapType) {
            case "streets":
                checkedButtonId = R.id.streetsmap;
                break;
            case "satellite":
                checkedButtonId = R.id.satellitemap;
                break;
            case "light":
                checkedButtonId = R.id.lightmap;
                break;
            case "dark":
                checkedButtonId = R.id.darkmap;
                break;
        }

        // The group is checked before its listener is attached, so this initial selection does not
        // reach onCheckedChanged.
        radiogroup.check(checkedButtonId);
        initCheck = false;

        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (initCheck)
                    return;

                // Ids not listed here leave mapType unchanged.
                switch (checkedId) {
                    case R.id.streetsmap:
                        mapType = "streets";
                        break;
                    case R.id.satellitemap:
                        mapType = "satellite";
                        break;
                    case R.id.darkmap:
                        mapType = "dark";
                        break;
                    case R.id.lightmap:
                        mapType = "light";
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
                // Back closes the dialog and changes neither Cache nor mapType.
                dialog.dismiss();
            }
        });
        // END Back Button

        dialog.show();

    }

    public String getMapType() {
        return mapType;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

}
