/*
 * Applies the saved app language to Android resources. setLocale reads the language from Cache and
 * returns a Context configured with it. setNewLocale stores a new choice, then restarts the app at
 * LaunchActivity in a fresh task so every screen is rebuilt under the new locale.
 */
package ir.ralvitra.ontime.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import ir.ralvitra.ontime.ui.LaunchActivity;

import java.util.Locale;

public class LocaleHelper {

    public static Context setLocale(Context context) {
        // Callers must use the returned context: on API 17 and later the passed one is left
        // unchanged.
        return updateResources(context, Cache.getLanguage());
    }

    public static void setNewLocale(String language, Activity activity) {

        setLanguage(language);
        // The returned context is discarded here, so only the default Locale and, below API 17,
        // the shared Resources actually change.
        updateResources(Cache.context, language);

        Intent intent = new Intent(activity, LaunchActivity.class);
        intent.putExtra("language", "true");
        // Clearing the task drops all existing activities, which still hold resources in the old
        // language.
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void setLanguage(String language) {
        SharedPreferenceHelper.setSharedPreferenceString("language", language);
        Cache.setLanguage(language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM-wide default used by formatting and parsing.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        Log.d("TAGGGG", language);
        // API 17 and later derive a new context from a copied configuration; older versions mutate
        // the Resources object in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.d("TAGGGG", "1");
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            Log.d("TAGGGG", "2");
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return context;
    }
}
