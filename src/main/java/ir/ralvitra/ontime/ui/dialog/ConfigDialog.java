/*
 * A titled dialog with a message, an empty container for views supplied by the caller, and an
 * action button that by default only dismisses it. showDialog must run before addView or the
 * public fields are used, since they are all set there. Callers may replace the button's listener.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.component.CustomFontButton;

public class ConfigDialog {

    private Dialog dialog;
    public TextView dialogButton;
    public LinearLayout dialogLayout;

    public void showDialog(Activity activity, String title, String msg) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_config);

        TextView lable = dialog.findViewById(R.id.text_dialog);
        lable.setText(msg);

        dialogLayout = dialog.findViewById(R.id.dialog_layout);
        dialogButton = dialog.findViewById(R.id.btn_dialog);
        // Default action; a caller that sets its own listener replaces this one and must then
        // dismiss the dialog itself.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigDialog.this.dialog.dismiss();
            }
        });

        CustomFontButton titleTxt = dialog.findViewById(R.id.btn_title);
        titleTxt.setText(title);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }


    public void addView(View view) {
        // Each added view asks for the full width and height of the container; how several such
        // views share the space depends on the container's orientation in the layout.
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialogLayout.addView(view, par);
    }

}
