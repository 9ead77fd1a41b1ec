/*
 * Builds a new MyAlertDialog per call, titled with the translated string for messageId. The
 * positive button's listener is empty, so a tap adds no action beyond the button's own behaviour.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.view.View;

import ir.ralvitra.ontime.core.Utility;

/**
 * Shows one error message with a button that closes it.
 */
public class ErrorDialog {

    public void showDialog(Activity activity, int messageId) {
        MyAlertDialog dialog = new MyAlertDialog(activity);
        dialog.setTitle(Utility.getTrans(messageId));
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }
}
