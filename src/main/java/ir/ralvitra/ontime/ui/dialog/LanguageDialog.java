/*
 * Shows a non-cancelable dialog of language radio buttons, preselects the language stored in
 * Cache, and tracks the current choice as a language code that the caller reads through
 * getLanguage after handling the public select button.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;

public class LanguageDialog {
    private Activity activity;
    private Dialog dialog;
    private RadioGroup radiogroup;
    public FrameLayout button;
    public ImageButton image;
    /**
     * Language code of the checked option; "fa" stands for the Persian option and for any id the
     * listener does not list.
     */
    private String language="fa";

    public LanguageDialog() {
    }

    public void showDialog(Activity activity) {
        this.activity = activity;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_language);
        radiogroup = dialog.findViewById(R.id.radiogroup);
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each radio id to its code; the Persian option falls to the default branch.
                switch (checkedId){
                    case R.id.dari:
                        language="prd";
                        break;
                    case R.id.pashto:
                        language="ps";
                        break;
                    case R.id.english:
                        language="en";
                        break;
                    case R.id.arabic:
                        language="ar";
                        break;
                    default:
                        language="fa";
                }
            }
        });

        button = dialog.findViewById(R.id.select_btn);
        image = dialog.findViewById(R.id.image_btn);

        // The cached code overwrites any earlier choice and picks the option checked below; an
        // unlisted code leaves the Persian option selected.
        language = Cache.getLanguage();
        int selectId=R.id.persian;
        switch (language){
            case "en":
                selectId=R.id.english;
                break;
            case "ar":
                selectId=R.id.arabic;
                break;
            case "prd":
                selectId=R.id.dari;
                break;
            case "ps":
                selectId=R.id.pashto;
                break;
        }

        // The listener is registered before this call, so a change of checked option here also
        // updates language through the mapping above.
        radiogroup.check(selectId);
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * An empty code falls back to "fa".
     */
    public String getLanguage() {
        if(language.isEmpty())
            return "fa";
        return language;
    }
}
