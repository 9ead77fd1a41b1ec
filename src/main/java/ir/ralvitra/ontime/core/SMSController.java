/*
 * Sends SMS commands and reports their sent and delivered status as toasts. One shared instance,
 * built from the first context given, registers two receivers on the application context for the
 * SMS_SENT and SMS_DELIVERED broadcasts. sendSMS attaches PendingIntents with those actions, so
 * SmsManager fires the broadcasts when the radio has sent the message and when the network reports
 * delivery. An exception thrown at send time shows the same error toast the send receiver uses.
 */
package ir.ralvitra.ontime.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.component.MyToast;

public class SMSController {

    private static SMSController instance = null;

    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver deliveryBroadcastReciever;
    private Context context;

    public SMSController(Context context) {
        this.sendBroadcastReceiver = new SentReceiver();
        this.deliveryBroadcastReciever = new DeliverReceiver();
        // The application context is kept so the receivers stay registered independently of any
        // activity lifecycle.
        this.context = context.getApplicationContext();
        // Registration happens in the constructor, so every instance created adds its own pair of
        // receivers; getInstance keeps that to one.
        this.context.registerReceiver(sendBroadcastReceiver, new IntentFilter("SMS_SENT"));
        this.context.registerReceiver(deliveryBroadcastReciever, new IntentFilter("SMS_DELIVERED"));
    }


    public static SMSController getInstance(Context context) {
        if(instance == null) {
            instance = new SMSController(context);
        }

        return instance;
    }


    public void sendSMS(String command, String phone, boolean data) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
        Intent sentIntent = new Intent(SENT);
        Intent deliveredIntent = new Intent(DELIVERED);
        // The command travels with the sent broadcast, but the receivers shown only read the
        // result code.
        sentIntent.putExtra("command", command);

        // Request code 0 with no flags means every call gets the same PendingIntent per action, so
        // status broadcasts carry no per-message identity.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, deliveredIntent, 0);

        SmsManager smsManager = SmsManager.getDefault();
        try {
            // With data true, the command's US-ASCII bytes are sent as a binary data message to
            // port 6734; otherwise it goes as ordinary text.
            if(data) {
                Log.e("sendDataSMS", command);
                smsManager.sendDataMessage(phone, null, (short)6734, command.getBytes("US-ASCII"), sentPI, deliveredPI);

            } else {
                Log.e("sendTextSMS", command);
                smsManager.sendTextMessage(phone, null, command, sentPI, deliveredPI);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyToast.makeText(context, Utility.getTrans(R.string.sms_send_error), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Result codes not listed, such as other SmsManager error constants, produce no toast.
     */
    class SentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is the one SmsManager sets when firing sentPI.
            int resultCode = getResultCode();
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_sent), Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_send_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }



    /**
     * Reports delivery once the network's status report comes back; it fires only for messages
     * sent with a delivery PendingIntent.
     */
    class DeliverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = getResultCode();
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                    break;
                case Activity.RESULT_CANCELED:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_not_delivered), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }



    /**
     * Callback taking an integer id and any number of arguments.
     */
    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }
}
