/*
 * Shows the policy text for the current language in a WebView, with an accept checkbox and button;
 * ticking the box reveals the button, and the button opens GuaranteeFragment with this fragment's
 * arguments. The text comes from a raw resource, read line by line and wrapped in minimal HTML
 * before loading.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PolicyFragment extends Fragment {

    /**
     * Converts dp to pixels with the display metrics and truncates: 17 dp at density 2.0 is 34 px.
     */
    private int dp2px(Context ctx, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_policy, null);
        WebView policytxt = rootView.findViewById(R.id.policy_txt);
        int rawid = 0;
        // "fa" uses policy, "ar" uses policy_ar, and every other language uses the English file.
        if (Cache.getLanguage().equals("fa"))
            rawid = R.raw.policy;
        else if (Cache.getLanguage().equals("ar"))
            rawid = R.raw.policy_ar;
        else
            rawid = R.raw.policy_en;
        InputStream inputStream = getContext().getResources().openRawResource(rawid);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            // Each line gets a break tag so the raw line breaks survive in HTML; a read error is
            // logged and whatever was read so far is still shown.
            while ((line = buffreader.readLine()) != null) {
                text.append(line + "</br>");
            }
            buffreader.close();
        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        // The markup sets right-to-left direction, white text and justified paragraphs for every
        // language file.
        String html = "<html><body dir=\"rtl\"><font color=\"white\"><p align=\"justify\">" + text.toString();
        html = html + "</font></p></body></html>";
        policytxt.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
        final WebSettings webSetting = policytxt.getSettings();
        // The default font size is 17 dp in pixels divided by the WebView scale: at density 2.0
        // and scale 2.0 that is 34 / 2 = 17.
        int fSize = (int) (dp2px(getContext(), 17) / policytxt.getScale());
        webSetting.setDefaultFontSize(fSize);
        policytxt.setBackgroundColor(Color.TRANSPARENT);
        final AppCompatCheckBox accept_policy_check = rootView.findViewById(R.id.accept_policy_check);
        Button accept_policy_btn = rootView.findViewById(R.id.accept_policy_btn);
        accept_policy_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecked hides the button layout as INVISIBLE rather than GONE, so it keeps its
                // space in the layout.
                if (accept_policy_check.isChecked()) {
                    rootView.findViewById(R.id.accept_policy_btn_layout).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.accept_policy_btn_layout).setVisibility(View.INVISIBLE);
                }
            }
        });

        ((ImageButton) rootView.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                // Back goes through LaunchActivity.onBackPressed only when the context is that
                // activity; otherwise the tap does nothing.
                if (context instanceof LaunchActivity)
                    ((LaunchActivity) context).onBackPressed();
            }
        });
        accept_policy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box is unticked before GuaranteeFragment is pushed, and this fragment's
                // arguments are passed on to it unchanged.
                accept_policy_check.setChecked(false);
                GuaranteeFragment guaranteeFragment = new GuaranteeFragment();
                guaranteeFragment.setArguments(getArguments());
                FragmentHelper.getInstance(getContext()).addToStack(guaranteeFragment);
            }
        });

        return rootView;
    }
}
