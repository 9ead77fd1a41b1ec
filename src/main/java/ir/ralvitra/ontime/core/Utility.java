package ir.ralvitra.ontime.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: texts in the chosen language, dates, phone numbers and
 * small conversions. Cache.context must be set before use.
 */
public class Utility {
    public static final String SHORT_DATETIME = "yyyy/MM/dd HH:mm";
    public static final String SHORT_TIME = "HH:mm";

    /**
     * The string in the language Cache.getLanguage() gives, whatever the locale of the context.
     */
    public static String getTrans(int id) {
        return getResources().getString(id);
    }

    public static String getTransWithParams(int id, Object... params) {
        return getResources().getString(id, params);
    }

    /**
     * Resources of Cache.context in the app language. The configuration holds only the locale, so
     * the rest is the context's own.
     */
    private static Resources getResources() {
        Configuration configuration = new Configuration();
        configuration.setLocale(new Locale(Cache.getLanguage()));
        return Cache.context.createConfigurationContext(configuration).getResources();
    }

    public static int getFont() {
        return R.font.iransans;
    }

    /**
     * Replaces one of Typeface's static fields (DEFAULT, SERIF...) with the given font, so views
     * without their own typeface use it. Where the field cannot be written, nothing changes.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, int fontId) {
        try {
            Typeface typeface = ResourcesCompat.getFont(context, fontId);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * time is in epoch seconds. In Persian the year, month and day of the pattern are Jalali.
     */
    public static String formatDateTime(String format, long time) {
        if (Cache.getLanguage().equals("fa")) {
            PersianCalendar calendar = new PersianCalendar(time * 1000);
            format = format.replace("yyyy", String.valueOf(calendar.getPersianYear()))
                    .replace("MM", String.format(Locale.US, "%02d", calendar.getPersianMonth() + 1))
                    .replace("dd", String.format(Locale.US, "%02d", calendar.getPersianDay()));
        }
        return new SimpleDateFormat(format, Locale.US).format(new Date(time * 1000));
    }

    /**
     * seconds is a number as text (e.g. "3725.0"); the result reads hours:minutes:seconds, 1:02:05.
     */
    public static String formatDuration(String seconds) {
        long s = (long) Double.parseDouble(seconds);
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /**
     * seconds is how long ago something happened, e.g. 5400 gives "1 hour ago".
     */
    public static String formatRelativeString(long seconds) {
        if (seconds < 60)
            return getTrans(R.string.just_now);
        if (seconds < 60 * 60)
            return getTransWithParams(R.string.minutes_ago, seconds / 60);
        if (seconds < 24 * 60 * 60)
            return getTransWithParams(R.string.hours_ago, seconds / (60 * 60));
        return getTransWithParams(R.string.days_ago, seconds / (24 * 60 * 60));
    }

    public static long getTimeInSeconds(Calendar calendar) {
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Countries of the phone fields: name in the app language, dial code without "+", and an
     * example national number without its leading 0. Iran comes first, the default selection.
     */
    public static void fillCountries() {
        String[][] countries = {{"IR", "98", "9123456789"}, {"AF", "93", "701234567"}, {"IQ", "964", "7912345678"}};
        Locale language = new Locale(Cache.getLanguage().equals("prd") ? "fa" : Cache.getLanguage());
        Cache.countriesList.clear();
        Cache.codesList.clear();
        Cache.hintsList.clear();
        for (String[] country : countries) {
            Cache.countriesList.add(new Locale("", country[0]).getDisplayCountry(language));
            Cache.codesList.add(country[1]);
            Cache.hintsList.add(country[2]);
        }
    }

    /**
     * Shows the dial code of the country at position and its example number; a number already
     * typed is kept.
     */
    public static void fillPhoneNumber(int position, EditText countryCode, EditText number) {
        if (position < 0 || position >= Cache.codesList.size())
            return;
        countryCode.setText("+" + Cache.codesList.get(position));
        number.setHint(Cache.hintsList.get(position));
    }

    /**
     * Joins a dial code and a national number as "<code> <number>", e.g. "+98" and "0912 345 6789"
     * give "98 9123456789": Persian and Arabic digits become Latin, anything else but digits is
     * dropped, and so are the leading zeros.
     */
    public static String normalizePhoneNumber(String code, String number) {
        return digitsOnly(code) + " " + digitsOnly(number);
    }

    private static String digitsOnly(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9')
                c = (char) ('0' + c - '\u06F0');
            else if (c >= '\u0660' && c <= '\u0669')
                c = (char) ('0' + c - '\u0660');
            if (c >= '0' && c <= '9' && (c != '0' || digits.length() > 0))
                digits.append(c);
        }
        return digits.toString();
    }

    /**
     * A normalized number: a code of 1 to 4 digits and a national number of 6 to 12; for a listed
     * country the number has the length of its example number.
     */
    public static boolean isPhoneNumberValid(String phone) {
        String[] parts = phone.split(" ");
        if (parts.length != 2 || !parts[0].matches("\\d{1,4}") || !parts[1].matches("\\d{6,12}"))
            return false;
        int index = Cache.codesList.indexOf(parts[0]);
        return index < 0 || parts[1].length() == Cache.hintsList.get(index).length();
    }

    /**
     * The server's user id: the instance id followed by the normalized phone number.
     */
    public static String normalizeUserid(String instanceId, String phone) {
        return instanceId + phone;
    }

    /**
     * The phone part of a server user id of the current instance.
     */
    public static String removeInstance(String userid) {
        if (userid != null && userid.startsWith(Cache.INSTANCE))
            return userid.substring(Cache.INSTANCE.length());
        return userid;
    }

    /**
     * Keeps the first two digits and rounds away the rest: 7 stays 7, 1234 gives 1200, 1250 gives
     * 1300.
     */
    public static long findMeaningfulNumber(long number) {
        long unit = 1;
        while (Math.abs(number) / unit >= 100)
            unit *= 10;
        return Math.round((double) number / unit) * unit;
    }

    /**
     * The host of the instance's help address without "www.", e.g. example.com.
     */
    public static String getDomainName() {
        String host = Uri.parse(Cache.HELP_ADDRESS).getHost();
        if (host == null)
            return Cache.HELP_ADDRESS;
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * The non-empty lines of a raw text resource, trimmed.
     */
    public static List<String> fileToList(int id) {
        List<String> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Cache.context.getResources().openRawResource(id), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty())
                    list.add(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static int dpToPx(int dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Hides the progress overlay when the context is the LaunchActivity; any other or a null
     * context is ignored.
     */
    public static void hideProgressLayout(Context context) {
        if (context instanceof LaunchActivity)
            ((LaunchActivity) context).hideProgressLayout();
    }
}
