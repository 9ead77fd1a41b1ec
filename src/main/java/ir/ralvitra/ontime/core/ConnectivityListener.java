/*
 * Reacts to any broadcast it receives by rerunning ApplicationLoader.isInternetAvailable, which
 * refreshes the connectivity flag in the background.
 */
package ir.ralvitra.ontime.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationLoader.isInternetAvailable();
    }
}
