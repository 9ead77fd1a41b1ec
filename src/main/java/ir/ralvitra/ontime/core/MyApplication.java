/*
 * Application on Sugar ORM's base class. It wraps the base context with the saved locale before
 * anything else reads resources, installs MultiDex, and reapplies the locale on configuration
 * changes.
 */
package ir.ralvitra.ontime.core;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.orm.SugarApp;

public class MyApplication extends SugarApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base));
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The returned context is discarded; only the default Locale and the pre-API-17 in-place
        // resource update take effect.
        LocaleHelper.setLocale(this);
    }
}
