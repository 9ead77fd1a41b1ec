/*
 * Robolectric tests of the options tab's help entries. Help and FAQ open HelpFragment, which loads
 * a page under the server's site root into a WebView and hides linearLayout while it is shown. The
 * contact entry opens a text dialog with the phone, email and website. The intro entry runs the
 * tour again on the dashboard, and clicking each step's tooltip in order ends it.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyTourGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Help and FAQ pages, the contact details and the tour again, from the options tab. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void helpAndFaqShowTheServersPages() throws Exception {
        LaunchActivity launch = Host.openOptionsTab(Host.loggedInTourSeen("860000000000011"));
        // Removing "api/" from the API address gives the site root, and the help and FAQ pages are
        // "help/" and "faq/" under it.
        String address = Host.server().apiAddress().replace("api/", "");
        launch.findViewById(R.id.helpFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof HelpFragment);
        // linearLayout is hidden while help is shown and visible again once back returns to the
        // options tab.
        assertEquals(View.GONE, launch.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(address + "help/", shadowOf((WebView) launch.findViewById(R.id.webview)).getLastLoadedUrl());

        launch.findViewById(R.id.back_btn).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof OptionsFragment);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.linearLayout).getVisibility());
        launch.findViewById(R.id.faqFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof HelpFragment);
        // The same fragment serves FAQ, with the title set to the translated faq label and a
        // different page loaded.
        assertEquals(Utility.getTrans(R.string.faq), ((TextView) launch.findViewById(R.id.title)).getText().toString());
        assertEquals(address + "faq/", shadowOf((WebView) launch.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void contactShowsTheInstancesEntries() throws Exception {
        LaunchActivity launch = Host.openOptionsTab(Host.loggedInTourSeen("860000000000011"));
        launch.findViewById(R.id.contactusFragment).performClick();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog);
        // The dialog lists three lines, telephone, email and website, each a translated label, a
        // space and its value.
        assertEquals(Utility.getTrans(R.string.telephone) + " 021 1234 5678\n" + Utility.getTrans(R.string.email)
                + " support@ontime.example\n" + Utility.getTrans(R.string.website) + " ontime.example", text.getText().toString());
    }

    @Test
    public void theTourRunsAgainOnTheDashboard() throws Exception {
        LaunchActivity launch = Host.openOptionsTab(Host.loggedInTourSeen("860000000000011"));
        launch.findViewById(R.id.introFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof DashboardFragment);
        ViewGroup window = (ViewGroup) launch.getWindow().getDecorView();
        // The steps must be clicked in this order, since each one's tooltip is found by its
        // translated text.
        for (int step : new int[]{R.string.car_state, R.string.poweroff, R.string.poweron, R.string.voltage,
                R.string.service_reminder, R.string.map, R.string.services, R.string.settings}) {
            // Advancing the main looper by a second lets the tour's posted work run before the
            // next tooltip is searched for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.clickText(window.getChildAt(window.getChildCount() - 1), Utility.getTrans(step)); // the step's tooltip, on top
        }
        assertFalse(MyTourGuide.getInstance(launch, false).isActive());
        // After the last step the tour is inactive and the showtour preference is stored as false.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean("showtour", true));
    }
}
