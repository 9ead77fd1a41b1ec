/*
 * Exercises the phone number screen that requests a login code, starting each test from
 * Host.reset() and Host.phoneScreen(). Tests type a number and press the request button through
 * request(), then read the resulting toast, the screen shown, the requests the stub server
 * received or the state of the button. The country spinner, offline mode, an unknown number, a
 * server failure and the language button are covered as well.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Requesting a login code. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerifyFragmentTest {
    /**
     * Set in setUp to the activity showing the phone screen; every test works on it.
     */
    private LaunchActivity launch;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        launch = Host.phoneScreen();
    }

    /**
     * Types the number, presses the request button and returns the text of the latest toast, which
     * may be one shown earlier if this request produced none.
     */
    private String request(String number) {
        ((EditText) launch.findViewById(R.id.input_phone)).setText(number);
        launch.findViewById(R.id.req_code_btn).performClick();
        // The condition is true at once, so no particular state is awaited before the toast is
        // read.
        Host.waitFor(() -> true);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theNumberOfTheChosenCountryGetsTheCode() throws Exception {
        Spinner countries = launch.findViewById(R.id.country_spinner);
        // The spinner holds one entry per country in Cache.countriesList, and the default
        // selection shows +98.
        assertEquals(Cache.countriesList.size(), countries.getCount());
        assertEquals("+98", ((TextView) launch.findViewById(R.id.country_code)).getText().toString());
        request("0912 123 4567");
        Host.waitFor(() -> Host.shown(launch) instanceof VerificationFragment);
        // Traced: +98 with 0912 123 4567 gives userid 98 9121234567, the spaces and leading zero
        // dropped and a space between country code and number, sent URL-encoded as
        // 98%209121234567.
        assertTrue(Host.requests().contains("POST /api/users/verify?userid=98%209121234567&type=mobile"));
    }

    @Test
    public void anInvalidNumberIsRefused() throws Exception {
        ((Spinner) launch.findViewById(R.id.country_spinner)).setSelection(1);
        Host.waitFor(() -> true);
        // Selecting the second country changes the shown code to +93.
        assertEquals("+93", ((TextView) launch.findViewById(R.id.country_code)).getText().toString());
        // The same number that +98 accepts is refused here, and equal counts of verify requests
        // before and after show that none was sent.
        long sent = sent();
        assertEquals(Utility.getTrans(R.string.invalid_phonenumber), request("0912 123 4567"));
        assertEquals(sent, sent());
    }

    @Test
    public void offlineShowsTheError() throws Exception {
        // Marks the app as offline, which makes the request show a dialog titled check_internet.
        Cache.isInternetAccess = false;
        request("09121234567");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Utility.getTrans(R.string.check_internet), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anUnknownNumberLetsTheUserTryAgain() throws Exception {
        request("09120000000");
        TextView button = launch.findViewById(R.id.req_code_btn);
        // After a number the server does not know, the button becomes pressable again and gets
        // back its get_vercode label.
        Host.waitFor(button::isEnabled);
        assertEquals(Utility.getTrans(R.string.get_vercode), button.getText().toString());
    }

    @Test
    public void aServerErrorLetsTheUserTryAgain() throws Exception {
        // The change is made while holding the server's monitor, as the other tests do when they
        // read or change server state.
        synchronized (Host.server()) {
            Host.server().state().add("users", new JsonObject()); // its user table broken, the server answers 500
        }
        request("09121234567");
        TextView button = launch.findViewById(R.id.req_code_btn);
        Host.waitFor(button::isEnabled);
        assertEquals(Utility.getTrans(R.string.get_vercode), button.getText().toString());
    }

    @Test
    public void theLanguageChosenRestartsTheScreenInIt() throws Exception {
        launch.findViewById(R.id.language_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.english).performClick();
        dialog.findViewById(R.id.select_btn).performClick();
        // The language preference is already saved before the activity restarts.
        assertEquals("en", SharedPreferenceHelper.getSharedPreferenceString("language", ""));
        LaunchActivity relaunched = Host.launchNext();
        Host.waitFor(() -> Host.shown(relaunched) instanceof PhoneVerifyFragment);
        // The restarted phone screen names the chosen language on its button.
        assertEquals("English", ((TextView) relaunched.findViewById(R.id.language_btn)).getText().toString());
        assertEquals(Utility.getTrans(R.string.change_language_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts the requests so far whose text contains users/verify, so a test can show that a
     * refused number added none.
     */
    private static long sent() throws Exception {
        return Host.requests().stream().filter(r -> r.contains("users/verify")).count();
    }
}
