// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging), which can't be
// had here: the served one needs a configured FirebaseApp and Google's servers. A plain Service
// base; the host (a test) delivers a new token or a push message by calling onNewToken or
// onMessageReceived on the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
