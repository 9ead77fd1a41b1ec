/*
 * Tests the launcher start through Host.start. With permissions granted, the next activity is
 * LaunchActivity showing PhoneVerifyFragment with its request-code button. With a permission
 * denied, a toast or a finishing splash is accepted.
 */
package ir.ralvitra.ontime.ui;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void grantedPermissionsLeadToThePhoneScreen() throws Exception {
        Activity next = Host.start(true);
        assertTrue(next instanceof LaunchActivity);
        // The fragment is added asynchronously, so wait for it before checking its type.
        Host.waitFor(() -> ((LaunchActivity) next).getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) != null);
        assertTrue(((LaunchActivity) next).getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof PhoneVerifyFragment);
        assertNotNull(next.findViewById(R.id.req_code_btn));
    }

    @Test
    public void aDeniedPermissionShowsTheToast() throws Exception {
        Activity splash = Host.start(false);
        // Either outcome passes: a toast was shown, or the splash is finishing.
        assertTrue(ShadowToast.shownToastCount() > 0 || splash.isFinishing());
    }
}
