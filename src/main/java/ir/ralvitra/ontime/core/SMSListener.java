/*
 * Broadcast receiver for incoming SMS that reacts only to senders in a fixed list, compared by
 * their last eight digits. The message parts are joined into one body and then routed by content.
 * A theft alert opens LaunchActivity with a title and alert text, split at the marker phrase. A
 * six-line reply containing ID: opens LaunchActivity with the whole body as getgpsresult.
 * Otherwise, a verification-code text is typed into the login screen and submitted, which works
 * only when setContext was last given the running LaunchActivity.
 */
package ir.ralvitra.ontime.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.Timer;

import java.util.Arrays;
import java.util.List;

public class SMSListener extends BroadcastReceiver {
    /**
     * Holds whatever was last passed to setContext. It is separate from the context onReceive
     * gets, which is used only to start activities.
     */
    private static Context context = null;
    private Timer timer;

    public static void setContext(Context context) {
        SMSListener.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        if (bundle != null) {
            // Retrieve the SMS message received
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            Log.e("SMSListener", "onReceive");
            // Every PDU is decoded: a long text comes in several parts, joined in order below
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The format extra tells the decoder whether the PDUs are 3GPP or 3GPP2.
                String format = bundle.getString("format");
                // If Android version M or newer:
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                }

            } else {
                // If Android version L or older:
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
            }
            String body = "";
            for (SmsMessage msg : msgs) {
                body += msg.getMessageBody();
            }

            List<String> validNumbers =
                    Arrays.asList("10008284", "20006535", "00468181", "00110220", "10007119", "08880800", "44044444", "00300050", "00500070", "00500080", "20003908", "10008727", "58000175", "10004346", "30004681", "00004346", "00080008", "07002000");

            // The first part's sender stands for the whole message.
            String number = msgs[0].getOriginatingAddress();

            // Only the trailing eight digits are compared, so a number with a country prefix and
            // one without match the same list entry. Numbers shorter than eight digits are
            // compared whole.
            if(number.length() >= 8){
                number = number.substring(number.length() - 8);
            }

            if(validNumbers.contains(number)) {
                // The title is the text before the marker; the alert text starts at the marker and
                // includes it.
                if(body.contains("هشدار سرقت")) {
                    int index = body.indexOf("هشدار سرقت");
                    String title = body.substring(0, index);
                    String text = body.substring(index);

                    Intent launchIntent = new Intent(context.getApplicationContext(), LaunchActivity.class)
                            .putExtra("title", title).putExtra("message", text).putExtra("theft", "true")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from a
                    // receiver context, not from an activity.
                    context.startActivity(launchIntent);
                } else if (body.contains("ID:") && body.split("\\n").length == 6) {
                    // The car's answer to getgps (the shape SMSProtocol.checkMessage parses).
                    Intent launchIntent = new Intent(context.getApplicationContext(), LaunchActivity.class)
                            .putExtra("getgpsresult", body)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(launchIntent);
                } else if (SMSListener.context != null && SMSListener.context instanceof LaunchActivity) {
                    if (body.contains("کد تایید")) {
                        // The body must contain exactly one ": " so that the code is the second
                        // piece; for example "X: 12345" fills in 12345.
                        String[] terms = body.split(": ");
                        if (terms.length == 2) {
                            // Views are looked up on every message because the code field exists
                            // only while that screen is showing; the code is set and then the send
                            // button is clicked.
                            View view = ((LaunchActivity)SMSListener.context).findViewById(R.id.verifyCode0);
                            if (view != null) {
                                ((EditText)view).setText(terms[1]);
                                ((Button)((LaunchActivity)SMSListener.context).findViewById(R.id.send_code_btn)).performClick();
                            }
                        }
                    }
                }
            }
        }
    }
}
