/*
 * Tests the intro shown when an instance name is stored. Host.start(true) opens IntroActivity. The
 * slide test collects the fragment shown at each step, tapping the arrow between them, then taps
 * login and expects LaunchActivity on the phone screen. The skip test reaches the same screen in
 * one tap.
 */
package ir.ralvitra.ontime.ui;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.fragment.IntroFragment;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;

import static org.junit.Assert.assertEquals;

/** The intro on the first run with an instance name. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The intro test runs with an "enname" value stored before start.
        SharedPreferenceHelper.setSharedPreferenceString("enname", "ontime");
    }

    @Test
    public void theFiveSlidesEndInThePhoneScreen() throws Exception {
        IntroActivity intro = (IntroActivity) Host.start(true);
        View screen = intro.getWindow().getDecorView();
        Set<IntroFragment> slides = new HashSet<>();
        // Five steps with four arrow taps; a set counts a fragment seen twice only once, so five
        // means five distinct slides.
        for (int i = 0; i < 5; i++) {
            intro.getSupportFragmentManager().getFragments().forEach(f -> slides.add((IntroFragment) f));
            if (i < 4)
                Host.clickText(screen, "→");
        }
        assertEquals(5, slides.size());
        Host.clickText(screen, Utility.getTrans(R.string.login));
        LaunchActivity launch = Host.launchNext();
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
    }

    @Test
    public void skipOpensThePhoneScreen() throws Exception {
        IntroActivity intro = (IntroActivity) Host.start(true);
        // The skip button's label is the string named surrend.
        Host.clickText(intro.getWindow().getDecorView(), Utility.getTrans(R.string.surrend));
        LaunchActivity launch = Host.launchNext();
        Host.waitFor(() -> Host.shown(launch) instanceof PhoneVerifyFragment);
    }
}
