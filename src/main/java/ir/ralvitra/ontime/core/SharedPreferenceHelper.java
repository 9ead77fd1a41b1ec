/*
 * Thin static wrappers that read and write string, boolean and int values by key in
 * Cache.getSettings(); each write opens its own editor. ServiceGenerator reads user_id and api_key
 * through the string getter.
 */
package ir.ralvitra.ontime.core;

/**
 * Static access to the app's preferences file (Cache.getSettings()); every write is applied at
 * once.
 */
public class SharedPreferenceHelper {

    /**
     * Returns defValue when the key is absent; ServiceGenerator passes null, so without a stored
     * login no query parameter is added.
     */
    public static String getSharedPreferenceString(String key, String defValue) {
        return Cache.getSettings().getString(key, defValue);
    }

    public static void setSharedPreferenceString(String key, String value) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        Cache.getSettings().edit().putString(key, value).apply();
    }

    public static boolean getSharedPreferenceBoolean(String key, boolean defValue) {
        return Cache.getSettings().getBoolean(key, defValue);
    }

    public static void setSharedPreferenceBoolean(String key, boolean value) {
        Cache.getSettings().edit().putBoolean(key, value).apply();
    }

    public static int getSharedPreferenceInt(String key, int defValue) {
        return Cache.getSettings().getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(String key, int value) {
        Cache.getSettings().edit().putInt(key, value).apply();
    }

    /**
     * After removal, each getter returns its defValue for this key.
     */
    public static void remove(String key) {
        Cache.getSettings().edit().remove(key).apply();
    }
}
