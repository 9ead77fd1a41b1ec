/*
 * Runs the services tab of a logged-in device against the stub server: the due list, one service's
 * history, adding performed services and the master's reminder settings. Most tests enter through
 * servicesTab(), open one sub-screen and wait until rows() of the shown fragment reaches an
 * expected count or dueText() returns text. Requests are checked with Host.sent() and messages
 * with ShadowToast. Two tests press back before the server answers and check that the save still
 * completes.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.ServiceItem;
import ir.ralvitra.ontime.ui.component.ServiceSwitchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The services tab, what is due, a service's history, adding services and managing their reminders. */
@RunWith(RobolectricTestRunner.class)
public class ServicesFragmentTest {
    /**
     * Device used by most tests; 860000000000022 appears only in the plain-member test.
     */
    private static final String IMEI = "860000000000011";

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theTabShowsWhatIsDueAndAServiceHistory() throws Exception {
        LaunchActivity launch = servicesTab(IMEI);
        launch.findViewById(R.id.viewServicesFragment).performClick();
        // dueText stays empty until the oil row exists, so the wait ends once the list is filled;
        // in the expected text the distance is 5000 - 4200 = 800 km remaining.
        Host.waitFor(() -> Host.shown(launch) instanceof ViewServicesFragment && dueText(launch, R.string.oil).length() > 0);
        assertEquals(14, rows(launch).getChildCount()); // every kind of service, set or not
        // oil: changed 60 of its 90 days ago, and 4200 of its 5000 km driven since
        assertEquals(29 + Utility.getTrans(R.string.days) + Utility.getTrans(R.string.remaining)
                + "\n" + 800 + Utility.getTrans(R.string.kilometer) + Utility.getTrans(R.string.remaining), dueText(launch, R.string.oil));
        // The due list is loaded from pms/getnext for the device.
        assertTrue(Host.sent("GET /api/pms/getnext?imei=" + IMEI));

        Host.clickText(Host.shown(launch).getView(), Utility.getTrans(R.string.oil));
        // Tapping oil opens its history, requested with pmkey=oil and time=0, which here holds two
        // entries.
        Host.waitFor(() -> Host.shown(launch) instanceof ShowServicesFragment && rows(launch).getChildCount() == 2);
        assertTrue(Host.sent("GET /api/pms/get?imei=" + IMEI + "&pmkey=oil&time=0"));
        // The first history row's time_label holds the user id 98 9121234567.
        assertEquals("98 9121234567", ((TextView) rows(launch).getChildAt(0).findViewById(R.id.time_label)).getText().toString());
    }

    @Test
    public void addedServicesRestartTheirReminder() throws Exception {
        // saveAirFilter returns as soon as the save is confirmed, without waiting for the server's
        // answer.
        LaunchActivity launch = saveAirFilter();
        Host.waitFor(() -> Host.shown(launch) instanceof ServicesFragment);
        assertEquals(Utility.getTrans(R.string.add_pm_success), ShadowToast.getTextOfLatestToast());
        // The added service goes to pms/add in the pmkeys list, here only airfilter.
        assertTrue(Host.sent("POST /api/pms/add?imei=" + IMEI + "&pmkeys=airfilter"));

        launch.findViewById(R.id.viewServicesFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof ViewServicesFragment && dueText(launch, R.string.airfilter).length() > 0);
        // its 10000 km count again from now (1600 km were left before)
        assertTrue(dueText(launch, R.string.airfilter).endsWith("\n" + 10000 + Utility.getTrans(R.string.kilometer) + Utility.getTrans(R.string.remaining)));
    }

    @Test
    public void theUserMayLeaveBeforeTheAddedServicesAreSaved() throws Exception {
        LaunchActivity launch = saveAirFilter();
        launch.onBackPressed(); // before the answer
        // The success toast still arrives after the add screen has been left.
        Host.waitFor(() -> Utility.getTrans(R.string.add_pm_success).equals(ShadowToast.getTextOfLatestToast()));
        // The back press lands on the services tab.
        assertTrue(Host.shown(launch) instanceof ServicesFragment);
    }

    /** The user adds the air filter on the add services screen and confirms the save. */
    private LaunchActivity saveAirFilter() throws Exception {
        // Opens the add screen, marks the air filter by its label, presses save and confirms in
        // the dialog; whether to wait for the server is left to the caller.
        LaunchActivity launch = servicesTab(IMEI);
        launch.findViewById(R.id.addServicesFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof AddServicesFragment);
        Host.clickText(Host.shown(launch).getView(), Utility.getTrans(R.string.airfilter));
        launch.findViewById(R.id.save_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        return launch;
    }

    @Test
    public void theMasterMayLeaveBeforeANewReminderIsSaved() throws Exception {
        LaunchActivity launch = servicesTab(IMEI);
        launch.findViewById(R.id.manageServicesFragment).performClick();
        // The manage list starts with three reminders.
        Host.waitFor(() -> Host.shown(launch) instanceof ManageServicesFragment && rows(launch).getChildCount() == 3);
        // Keeps the manage screen's own list, because after the back press rows(launch) would look
        // in the services tab instead.
        ViewGroup rows = rows(launch);
        launch.findViewById(R.id.add_service_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Child 1 of the dialog layout is the time item; turning on its switch and typing 30 sets
        // a time threshold of 30.
        ServiceItem time = (ServiceItem) ((ViewGroup) dialog.findViewById(R.id.dialog_layout)).getChildAt(1);
        time.findViewById(R.id.switchCompat).performClick();
        time.value.setText("30");
        dialog.findViewById(R.id.btn_dialog).performClick();
        launch.onBackPressed(); // before the answer
        // The new reminder still lands in the left screen's list once the answer comes.
        Host.waitFor(() -> rows.getChildCount() == 4);
        assertTrue(Host.shown(launch) instanceof ServicesFragment);
    }

    @Test
    public void theMasterAddsEditsAndRemovesAReminder() throws Exception {
        LaunchActivity launch = servicesTab(IMEI);
        launch.findViewById(R.id.manageServicesFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof ManageServicesFragment && rows(launch).getChildCount() == 3);
        // The third reminder is the hull.
        assertEquals(Utility.getTrans(R.string.hull), ((TextView) rows(launch).getChildAt(2).findViewById(R.id.name)).getText().toString());

        launch.findViewById(R.id.add_service_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ServiceItem time = (ServiceItem) ((ViewGroup) dialog.findViewById(R.id.dialog_layout)).getChildAt(1);
        time.findViewById(R.id.switchCompat).performClick();
        time.value.setText("30");
        dialog.findViewById(R.id.btn_dialog).performClick(); // the first not yet set: gear oil
        Host.waitFor(() -> rows(launch).getChildCount() == 4);
        // The distance that was left off is sent as odometerthreshold=0.
        assertTrue(Host.sent("POST /api/pms/config?imei=" + IMEI + "&pmkey=gearoil&timethreshold=30&odometerthreshold=0"));

        // The new reminder is appended as the fourth row.
        ServiceSwitchItem gearoil = (ServiceSwitchItem) rows(launch).getChildAt(3);
        Host.clickText(gearoil, Utility.getTrans(R.string.gearoil));
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit is typed into the row's own time item, whose value the edit dialog saves.
        gearoil.time.value.setText("60");
        edit.findViewById(R.id.btn_dialog).performClick();
        Host.waitFor(() -> Utility.getTrans(R.string.save_change_success).equals(ShadowToast.getTextOfLatestToast()));
        // Saving the edit sends config for gearoil again, now with threshold 60.
        assertTrue(Host.sent("POST /api/pms/config?imei=" + IMEI + "&pmkey=gearoil&timethreshold=60&odometerthreshold=0"));

        // Removing asks for confirmation; afterwards the list drops back to three rows and a
        // deleteconfig request has been sent.
        gearoil.findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbtn).performClick();
        Host.waitFor(() -> rows(launch).getChildCount() == 3);
        assertTrue(Host.sent("POST /api/pms/deleteconfig?imei=" + IMEI + "&pmkey=gearoil"));
    }

    @Test
    public void aReminderWithNoTimeAndNoDistanceIsRefused() throws Exception {
        LaunchActivity launch = servicesTab(IMEI);
        launch.findViewById(R.id.manageServicesFragment).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof ManageServicesFragment && rows(launch).getChildCount() == 3);
        launch.findViewById(R.id.add_service_btn).performClick();
        // Counts the requests so far, so only those sent after the dialog is submitted are
        // checked.
        int before = Host.server().requests().size();
        // Submits without turning on either time or distance.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
        assertEquals(Utility.getTrans(R.string.no_zero_time_distance), ShadowToast.getTextOfLatestToast());
        // The dialog stays open so the values can be corrected.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Host.server().requests().subList(before, Host.server().requests().size()).stream()
                .anyMatch(r -> r.startsWith("POST /api/pms/config")));
    }

    @Test
    public void aPlainMemberCannotManageServices() throws Exception {
        synchronized (Host.server()) {
            // Clears the guarantee need of this device so opening it leads to the tabs rather than
            // to the guarantee screens.
            Host.device("860000000000022").addProperty("needguarantee", "false");
        }
        LaunchActivity launch = servicesTab("860000000000022");
        // For a plain member the whole manage section is hidden.
        assertEquals(View.GONE, launch.findViewById(R.id.manageServicesLayout).getVisibility());
    }

    /**
     * Logs in on the device with the tour already seen, opens the services tab and waits until it
     * is shown.
     */
    private static LaunchActivity servicesTab(String imei) throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen(imei);
        launch.findViewById(R.id.servicesTab).performClick();
        Host.waitFor(() -> Host.shown(launch) instanceof ServicesFragment);
        return launch;
    }

    /**
     * Reads scroll_layout from whichever fragment is shown at the moment of the call, so the same
     * call gives different lists on different screens.
     */
    private static ViewGroup rows(LaunchActivity launch) {
        return Host.shown(launch).getView().findViewById(R.id.scroll_layout);
    }

    /** The remaining time and distance the due list shows for the service. */
    private static String dueText(LaunchActivity launch, int service) {
        // Returns an empty string while the service's label is not yet shown, so callers can poll
        // with length() > 0.
        TextView name = Host.find(rows(launch), Utility.getTrans(service));
        if (name == null)
            return "";
        // The label's direct parent is the row holding the remaining time and distance.
        View row = (View) name.getParent();
        String time = ((TextView) row.findViewById(R.id.remtime)).getText().toString();
        String distance = ((TextView) row.findViewById(R.id.remodometer)).getText().toString();
        // Without a distance only the time is returned; with both, the time comes first, then a
        // newline, then the distance, as in the oil check's 800 km.
        return distance.isEmpty() ? time : time + "\n" + distance;
    }
}
