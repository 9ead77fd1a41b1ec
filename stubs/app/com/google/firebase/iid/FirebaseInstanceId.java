// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which can't be had here:
// the served one throws without a configured FirebaseApp and gets its token from Google's servers.
// Keeps a token made on the device (a random UUID) for this process until deleteInstanceId.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }

    public String getToken(String senderId, String scope) throws IOException {
        return getToken();
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
