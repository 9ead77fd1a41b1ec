/*
 * Receives FCM events and turns data messages into system notifications. When a new token arrives
 * it is stored in Cache and shared preferences, and two channels are created: a default one and a
 * high-importance one with the suffix _theft that plays a bundled sound. onMessageReceived acts
 * only on messages whose data carries imei. sendNotification builds a notification that opens
 * LaunchActivity with that imei and an optional eventid, taking the theft path when the data
 * contains a theft key. Both paths post under notification ID 0, so each new message replaces the
 * one on screen.
 */
package ir.ralvitra.ontime.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        try {
            Log.e("onTokenRefresh", token);
            Cache.fcmToken = token;
            SharedPreferenceHelper.setSharedPreferenceString("fcmToken", Cache.fcmToken);
            // Channels are created here, when the token is issued or refreshed.
            createNotificationChannel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 26 and later a channel's sound and importance are fixed by its first creation;
     * calling this again with the same IDs does not change them.
     */
    public void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            String channelId = context.getString(R.string.channel_id);
            String channelName = context.getString(R.string.channel_id);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setSound(defaultSoundUri, audioAttributes);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);



            // Points at the app's raw sound resource, built from the package name and the resource
            // id.
            Uri theftSoundUri = Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.sound);
            // This ID must equal the one built in sendNotification's theft branch, or theft
            // notifications post to a channel without this sound.
            String theftChannelId = context.getString(R.string.channel_id) + "_theft";
            String theftChannelName = context.getString(R.string.channel_id) + "_theft";
            int theftImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel theftChannel = new NotificationChannel(theftChannelId, theftChannelName, theftImportance);
            theftChannel.setSound(theftSoundUri, audioAttributes);
            theftChannel.enableLights(true);
            theftChannel.enableVibration(true);
            NotificationManager theftNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            theftNotificationManager.createNotificationChannel(theftChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, remoteMessage.getData().toString());

        // Data without imei is ignored. Title and body come from the notification payload when
        // there is one, otherwise from the data keys of the same names.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("imei")) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String title = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
            String body = notification != null ? notification.getBody() : remoteMessage.getData().get("body");

            // eventid is passed as an empty string when absent, because sendNotification calls
            // isEmpty on it.
            if(remoteMessage.getData().containsKey("eventid")){
                // Only the presence of the theft key picks the theft path; its value is never
                // read.
                sendNotification(this, body, title, remoteMessage.getData().containsKey("theft"), remoteMessage.getData().get("imei"), remoteMessage.getData().get("eventid"));
            } else {
                sendNotification(this, body, title, remoteMessage.getData().containsKey("theft"), remoteMessage.getData().get("imei"), "");
            }

        }
    }

    public static void sendNotification(Context context, String body, String title, boolean theft, String imei, String eventid) {

        // Cache.context is filled from this context only when empty, so LocaleHelper.setLocale
        // below has one to work on; its returned context is not used.
        if (Cache.context == null) {
            Cache.context = context;
        }
        // Re-read on every notification. It is appended to the action label and, lowercased, used
        // as a drawable name for the icon.
        Cache.ENNAME = SharedPreferenceHelper.getSharedPreferenceString("enname", "");
        LocaleHelper.setLocale(Cache.context);

        Intent intent = new Intent(context, LaunchActivity.class);

        intent.putExtra("imei", imei);
        // eventid is attached only when non-empty, so LaunchActivity sees the extra only for
        // messages that carried it.
        if(!eventid.isEmpty()){
            intent.putExtra("eventid", eventid);
        }

        // Brings an existing LaunchActivity forward instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The request code comes from the current time truncated to int. Different codes yield
        // distinct PendingIntents, so a later notification does not share extras with an earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() /* Request code */, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getResources().getString(R.string.channel_id));

        // getIdentifier returns 0 when no drawable has that name, and the generic app icon is used
        // instead.
        int logoId = context.getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", context.getPackageName());
        if(logoId == 0){
            logoId = R.drawable.icon;
        }

        // Normal path: default sound, auto-cancel on tap, posted on the default channel. setSound
        // matters only below API 26, where channels do not exist.
        if(!theft){
            NotificationCompat.Action actionLogin = new NotificationCompat.Action.Builder(
                    R.drawable.ic_checked, Utility.getTrans(R.string.login_to) + Cache.ENNAME, pendingIntent)
                    .build();
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSmallIcon(logoId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setChannelId(context.getResources().getString(R.string.channel_id))
                    .addAction(actionLogin);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0 /* ID */, notificationBuilder.build());
        } else {
            // The theft path forces the ringer to normal and the notification stream to its
            // maximum volume before posting, so the alarm is heard even in silent or vibrate mode.
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);

            NotificationCompat.Action actionLogin = new NotificationCompat.Action.Builder(
                    R.drawable.ic_checked, Utility.getTrans(R.string.disalarm_login) + Cache.ENNAME, pendingIntent)
                    .build();
            Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound);
            // Uses the bundled sound, a vibration pattern, and the _theft channel created in
            // createNotificationChannel.
            notificationBuilder.setSmallIcon(logoId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setChannelId(context.getResources().getString(R.string.channel_id) + "_theft")
                    .addAction(actionLogin);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notificationBuilder.build();
            // FLAG_INSISTENT repeats the sound until the user responds, and FLAG_NO_CLEAR keeps
            // the notification from being swiped or cleared in bulk. Unlike the normal path, it is
            // not auto-cancelled.
            notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_NO_CLEAR;
            notificationManager.notify(0 /* ID */, notification);
        }
    }
}
