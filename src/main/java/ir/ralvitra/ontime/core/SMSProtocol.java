/*
 * Builds SMS commands for a device and parses its position reply. sendCommand maps a command key
 * to a message prefixed with the device serial. protectionoff is sent directly through
 * SMSController; the others open the messaging app prefilled for Cache.SMS_NUMBER, and the user
 * sends them. checkMessage takes a six-line reply containing ID: (the shape SMSListener routes as
 * getgpsresult). It stores a Position for the device with the matching serial, makes that device
 * the default, and pushes the position to it.
 */
package ir.ralvitra.ontime.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Position;

import java.util.List;

public class SMSProtocol {

    /**
     * Returns false and sends nothing for an unknown command. phoneNumber is used only by
     * protectionoff; the other commands go to Cache.SMS_NUMBER.
     */
    public static boolean sendCommand(String serial, String command, String phoneNumber, Context context) throws Exception {
        String message = "";
        switch (command) {
            case "forcepoweroff": {
                message = serial + ": " + "قطع برق فوری";
                break;
            }
            case "poweroff": {
                message = serial + ": " + "قطع برق در سرعت پایین";
                break;
            }
            case "poweron": {
                message = serial + ": " + "وصل برق";
                break;
            }
            case "getgps": {
                message = serial + ": " + "دریافت موقعیت";
                break;
            }
            case "protectionoff": {
                // This command uses a # separator and a plain keyword, unlike the ": " form of the
                // others.
                message = serial + "#" + "protectionoff";
                break;
            }
        }

        if (!message.isEmpty()) {
            switch (command) {
                case "protectionoff": {
                    SMSController.getInstance(context).sendSMS(message, phoneNumber, false);
                    break;
                }
                default: {
                    showSMSIntent(context, message);
                    break;
                }
            }
            return true;
        }

        return false;
    }


    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity.
     */
    public static void showSMSIntent(Context context, String message) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The smsto URI and MIME type open the messaging app, and the address and sms_body extras
        // prefill the recipient and the text.
        smsIntent.setDataAndType(Uri.parse("smsto:"), "vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", Cache.SMS_NUMBER);
        smsIntent.putExtra("sms_body", message);
        context.startActivity(smsIntent);
    }


    /**
     * Expected lines: 0 serial after ": ", 1 speed before the first space, 2 course after ": ", 3
     * time after ": ", 4 lat,lon after "=", 5 packet id after ": ". Malformed values throw
     * NumberFormatException or ArrayIndexOutOfBoundsException, and nothing here catches them.
     */
    public static void checkMessage(final String message) {
        String result[] = message.split("\\n");

        if (message.contains("ID:") && result.length == 6) {

            // Sugar query by serial; an unknown serial ends the method without saving anything.
            List<Device> deviceList = Device.find(Device.class, "serial = ?", result[0].split(": ")[1]);
            if (deviceList.isEmpty())
                return;
            Device device = deviceList.get(0);

            String tempSpeed = result[1].split(" ")[0];
            // A fixed non-numeric word meaning the car is stopped maps to 0; any other value must
            // parse as a number.
            double speed = tempSpeed.equals("متوقف") ? 0 : Double.parseDouble(tempSpeed);
            String tempCourse = result[2].split(": ")[1];
            String tempTime = result[3].split(": ")[1];
            String tempLatiLong = result[4].substring(result[4].indexOf("=") + 1);
            String packetid = result[5].split(": ")[1];

            String[] tempLatiLongS = tempLatiLong.split(",");
            // Splitting on colon, space or slash turns a Y/M/D h:m:s time into six parts.
            String[] timeParts = tempTime.split(":| |/");

            PersianCalendar persianCalendar = new PersianCalendar();
            if (timeParts.length == 6) {
                // Month minus one because Calendar months are zero-based. If the time does not
                // split into six parts, the calendar keeps the current time.
                persianCalendar.setPersianDate(Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]) - 1, Integer.parseInt(timeParts[2]));
                persianCalendar.set(PersianCalendar.HOUR_OF_DAY, Integer.parseInt(timeParts[3]));
                persianCalendar.set(PersianCalendar.MINUTE, Integer.parseInt(timeParts[4]));
                persianCalendar.set(PersianCalendar.SECOND, Integer.parseInt(timeParts[5]));
            }

            Position pos = new Position();
            pos.setLat(Double.parseDouble(tempLatiLongS[0]));
            pos.setLon(Double.parseDouble(tempLatiLongS[1]));
            pos.setSpeed((int) speed);
            // The course is parsed as a double and then truncated, so 123.7 becomes 123.
            pos.setCourse((int) Double.parseDouble(tempCourse));
            pos.setFixtime(Utility.getTimeInSeconds(persianCalendar));
            pos.setPositionid(Long.parseLong(packetid));
            pos.setImei(device.getImei());
            pos.save();

            device.setPosition(pos);
            device.save();

            // The replying device becomes the default, both in Cache and in preferences, when
            // there is none yet or when its imei differs.
            if(Cache.defaultDevice == null || !Cache.defaultDevice.getImei().equals(device.getImei())){
                Log.e("checkMessage", device.getImei());

                SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", device.getImei());
                Cache.defaultDevice = device;
            }

            // At this point Cache.defaultDevice is this device or one with the same imei, so the
            // new position is pushed to it in either case.
            Cache.defaultDevice.setPositionWithWebSocket(pos);
        }
    }
}
