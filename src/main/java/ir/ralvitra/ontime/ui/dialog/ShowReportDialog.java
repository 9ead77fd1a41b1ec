/*
 * Shows a titleless dialog with the given description text and a back button as its only control
 * for closing it. Each showDialog call builds a new Dialog and replaces the stored one.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.ralvitra.ontime.R;

public class ShowReportDialog {

    private Dialog dialog;
    private Activity activity;

    public void showDialog(Activity activity, String description) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_showreport);

        TextView text_descrption = dialog.findViewById(R.id.text_dialog);
        // The text is shown as given, with no formatting or trimming.
        text_descrption.setText(description);

        // Back Button

        ImageButton back_btn = (ImageButton) dialog
                .findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // END Back Button

        dialog.show();
    }
}
