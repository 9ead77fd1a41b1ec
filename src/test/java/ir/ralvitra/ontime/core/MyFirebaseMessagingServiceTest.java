/*
 * Checks how the app shows push messages and what tapping one does. A message handed to
 * onMessageReceived must post exactly one notification, which shown() fetches. Sending its content
 * intent must lead LaunchActivity to the dashboard of the message's device, whether the activity
 * is still running or already destroyed. The theft case also checks the insistent flag, its own
 * channel, token storage and a data-only message.
 */
package ir.ralvitra.ontime.core;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void tappingAPushOpensTheDashboardOfItsDevice() throws Exception {
        LaunchActivity launch = Host.loggedInTourSeen("860000000000011");
        // Leaves the dashboard for the options tab, so the device name awaited below appears only
        // if the push brings the dashboard back.
        launch.findViewById(R.id.optionsTab).performClick();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(
                Map.of("imei", "860000000000022", "eventid", "5"), "پراید نقره‌ای", "دزدگیر به صدا درآمد"));
        Notification notification = shown();
        assertEquals("پراید نقره‌ای", notification.extras.getString(Notification.EXTRA_TITLE));
        // An ordinary event push must not repeat its sound, so FLAG_INSISTENT stays clear.
        assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);

        notification.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), tapped.getComponent().getClassName());
        // the app's LaunchActivity is on top: the system gives it the new intent
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, then new intent, then resume is the order the system uses for a resumed activity
        // that gets a new intent, so the activity handles the tap as it would on a device.
        instrumentation.callActivityOnPause(launch);
        instrumentation.callActivityOnNewIntent(launch, tapped);
        instrumentation.callActivityOnResume(launch);
        Host.waitFor(() -> "پراید نقره‌ای".equals(((TextView) launch.findViewById(R.id.device_name)).getText().toString()));
        assertEquals("860000000000022", Cache.getDefaultImei());
    }

    @Test
    public void aPushTappedWhileTheAppIsClosedOpensTheDashboardOfItsDevice() throws Exception {
        LaunchActivity closed = Host.loggedInTourSeen("860000000000011");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy end the activity, so the tap has to start a fresh
        // LaunchActivity, which Host.launchNext builds from the started intent.
        instrumentation.callActivityOnPause(closed);
        instrumentation.callActivityOnStop(closed);
        instrumentation.callActivityOnDestroy(closed);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(
                Map.of("imei", "860000000000022", "eventid", "53"), "هشدار", "دزدگیر به صدا درآمد"));
        shown().contentIntent.send();

        LaunchActivity launch = Host.launchNext();
        // The push title here differs from the awaited name, so the name comes from device
        // 860000000000022's data, not from the push.
        Host.waitFor(() -> "پراید نقره‌ای".equals(((TextView) launch.findViewById(R.id.device_name)).getText().toString()));
        assertEquals("860000000000022", Cache.getDefaultImei());
    }

    @Test
    public void aTheftPushIsInsistentAndANewTokenIsStored() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token");
        // The token is read back from the fcmToken preference with no user logged in, so
        // onNewToken must store it on its own.
        assertEquals("token", SharedPreferenceHelper.getSharedPreferenceString("fcmToken", null));
        service.onMessageReceived(new RemoteMessage(Map.of("imei", "860000000000011", "theft", "true"), "پژو سفید", "هشدار سرقت"));
        Notification notification = shown();
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        // Theft alerts use a channel of their own, named channel_id plus _theft, and the lookup
        // below checks that the service created it.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.channel_id) + "_theft", notification.getChannelId());
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));

        // a data-only message has no notification part
        service.onMessageReceived(new RemoteMessage(Map.of("imei", "860000000000011", "title", "پژو سفید", "body", "خاموش شد"), null, null));
        // The text comes from the data's body. shown() still finds a single notification, so this
        // post replaced the theft alert rather than adding a second one.
        assertEquals("خاموش شد", shown().extras.getString(Notification.EXTRA_TEXT));
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails with no notification or with more than one, so each test sees only the post it
        // caused.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
