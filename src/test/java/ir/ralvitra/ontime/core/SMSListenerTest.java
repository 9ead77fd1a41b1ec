/*
 * Robolectric tests of the SMS path in both directions. An incoming theft SMS from a service
 * number starts LaunchActivity and posts an insistent notification; the same text from an ordinary
 * mobile number starts nothing. SMSProtocol.sendCommand sends a command text to the device number.
 * The report helper replays the saved sent or delivered PendingIntent as an ordered broadcast with
 * RESULT_OK, then drains the main looper so the receiver's toast exists before it is read.
 */
package ir.ralvitra.ontime.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theft SMS and the protection-off command by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SMSListenerTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void aTheftSmsFromTheServiceNumberOpensTheAlert() throws Exception {
        Host.receiveSms("09121112233", "پژو سفید هشدار سرقت");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // not a service number

        Host.receiveSms("9810008284", "پژو سفید هشدار سرقت: در باز شد");
        LaunchActivity launch = Host.launchNext();
        // Advances the main looper five seconds so work posted by the launch has run before the
        // notification manager is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotificationManager manager = launch.getSystemService(NotificationManager.class);
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        // The SMS is split just before the alert phrase, so the title keeps its trailing space
        // ("پژو سفید ") and the rest becomes the text.
        assertEquals("پژو سفید ", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("هشدار سرقت: در باز شد", alert.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_INSISTENT makes the notification's sound repeat until the user responds to it.
        assertTrue((alert.flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test
    public void protectionOffGoesAsAnSmsWithSentAndDeliveredToasts() throws Exception {
        // Arguments are the device serial, the command and the destination number; the sent body
        // is serial, '#', command, as asserted below.
        assertTrue(SMSProtocol.sendCommand("10000011", "protectionoff", "10008284", RuntimeEnvironment.getApplication()));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10008284", sms.getDestinationAddress());
        assertEquals("10000011#protectionoff", sms.getText());

        // the radio's part: the message went out, then was delivered
        report(sms.getSentIntent());
        assertEquals(Utility.getTrans(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
        report(sms.getDeliveryIntent());
        assertEquals(Utility.getTrans(R.string.sms_delivered), ShadowToast.getTextOfLatestToast());

        // a second command: its report reaches one receiver, as the first one's did
        SMSProtocol.sendCommand("10000011", "protectionoff", "10008284", RuntimeEnvironment.getApplication());
        // Looks up receivers for the first command's saved sent intent after a second send;
        // exactly one must match, so repeated sends do not pile up receivers for the same report.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(shadowOf(sms.getSentIntent()).getSavedIntent()).size());
    }

    private static void report(android.app.PendingIntent result) {
        // resultCode RESULT_OK stands for a successful radio report; the receiver is expected to
        // read it through getResultCode.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(result).getSavedIntent(), null, null, null,
                Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
