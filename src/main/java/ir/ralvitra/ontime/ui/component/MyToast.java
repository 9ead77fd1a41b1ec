/*
 * Creates standard Toasts and then sets the app font on their message text. The resource-id
 * variant resolves the string and hands it to the text variant, which does the font work.
 */
package ir.ralvitra.ontime.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;

public class MyToast extends Toast {
    public MyToast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, int resfield, int duration) {
        CharSequence text = context.getString(resfield);
        return makeText(context, text, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // A null context falls back to the shared Cache.context for creating the toast and loading
        // the font.
        if (context == null) {
            context = Cache.context;
        }
        Toast toast = Toast.makeText(context, text, duration);
        // Relies on the toast's default view being a ViewGroup whose first child is the message
        // TextView.
        ViewGroup v = (ViewGroup) toast.getView();
        TextView tv = (TextView) v.getChildAt(0);
        Typeface font = ResourcesCompat.getFont(context, Utility.getFont());
        tv.setTypeface(font);
        return toast;
    }
}
