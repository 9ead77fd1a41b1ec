/*
 * Shows either the help page or the FAQ page in a WebView, chosen by the "faq" argument, which
 * also changes the title. The host activity's tab layout is hidden while the fragment is attached
 * and shown again on detach. A progress overlay on LaunchActivity is shown when the first resource
 * loads and hidden when a page finishes.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;

public class HelpFragment extends Fragment {

    private WebView webview;
    /**
     * Set on the first resource load and not reset anywhere in this class, so the overlay is shown
     * once per fragment instance.
     */
    private boolean progressIsVisible=false;

    @Override
    public void onAttach(Context context) {
        // Assumes the host activity is LaunchActivity; the cast throws in any other activity.
        super.onAttach(context);
        ((LaunchActivity)getActivity()).hideTabLayout();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((LaunchActivity)getActivity()).showTabLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view=inflater.inflate(R.layout.fragment_help,container,false);
        Bundle bundle=getArguments();
        // getArguments() must be non-null here; a missing "faq" key reads as false and selects the
        // help page.
        if(bundle.getBoolean("faq"))
            ((Button)view.findViewById(R.id.title)).setText(Utility.getTrans(R.string.faq));

        ((ImageButton)view.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity)getContext()).onBackPressed();
            }
        });

        webview=view.findViewById(R.id.webview);
        // Both pages share Cache.HELP_ADDRESS and differ only in the "faq/" or "help/" suffix.
        if(bundle.getBoolean("faq")){
            startWebView(Cache.HELP_ADDRESS+"faq/");
        }else{
            startWebView(Cache.HELP_ADDRESS+"help/");
        }
        return view;
    }

    private void startWebView(String url) {
        // A scale of 0 lets the WebView use its default zoom, which together with overview mode
        // and a wide viewport fits the page to the screen.
        webview.setInitialScale(0);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                // Resource loads can be reported off the UI thread, so the overlay change is
                // posted to the activity held in Cache.context. That object must be a
                // LaunchActivity, and the try block discards a failed cast.
                if(!progressIsVisible)
                    try {
                        ((LaunchActivity) Cache.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LaunchActivity) Cache.context).showProgressLayout();
                                progressIsVisible=true;
                            }
                        });
                    }catch (Exception e){

                    }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the overlay only if it was shown, so a page with no reported resource
                // loads does nothing here.
                if(progressIsVisible){
                    ((LaunchActivity) Cache.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LaunchActivity) Cache.context).hideProgressLayout();
                        }
                    });
                }
            }
        });
        webview.loadUrl(url);
    }

}
