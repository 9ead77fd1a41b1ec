/*
 * Shows the cached contact text in a dialog after turning its type markers into translated labels
 * and its pipe separators into HTML line breaks.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Instance;

public class ContactusDialog {

    private Dialog dialog;
    private Activity activity;

    public void showDialog(Activity activity, String title) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contactus);

        // String.replace swaps every occurrence of each marker, so a type that appears on several
        // lines is labelled on each.
        String msg = Cache.CONTACTUS.replace(Instance.TYPE_EMAIL, Utility.getTrans(R.string.email));
        msg = msg.replace(Instance.TYPE_TELEGRAM, Utility.getTrans(R.string.telegram));
        msg = msg.replace(Instance.TYPE_TELEPHONE, Utility.getTrans(R.string.telephone));
        msg = msg.replace(Instance.TYPE_WEBSITE, Utility.getTrans(R.string.website));
        // Done last, before Html.fromHtml, which renders each <br/> as a new line; e.g. a|b shows
        // as two lines.
        msg = msg.replace("|", "<br/>");

        TextView lable = dialog.findViewById(R.id.text_dialog);
        final CharSequence styledText = Html.fromHtml(msg);
        lable.setText(styledText);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
