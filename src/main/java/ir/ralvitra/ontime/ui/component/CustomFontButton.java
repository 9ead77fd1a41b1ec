/*
 * Button that, on each of its three constructor paths, loads the app font from Utility.getFont(),
 * turns off extra font padding and disables all-caps, so buttons built in code and from XML look
 * the same.
 */
package ir.ralvitra.ontime.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import ir.ralvitra.ontime.core.Utility;

public class CustomFontButton extends Button {
    public CustomFontButton(Context context) {
        super(context);
        setFont(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }

    private void setFont(Context context) {
        // ResourcesCompat.getFont loads the font resource whose id Utility.getFont() returns.
        Typeface tf = ResourcesCompat.getFont(context, Utility.getFont());
        setTypeface(tf,Typeface.NORMAL);
        setIncludeFontPadding(false);
        setAllCaps(false);
    }
}
