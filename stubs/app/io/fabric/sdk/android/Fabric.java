// Stand-in for Fabric (io.fabric.sdk.android), which can't be had here: no registry serves it and
// its reporting host is out of reach. with() records that crash reporting is set up; isInitialized()
// says so.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null)
            singleton = new Fabric();
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }
}
