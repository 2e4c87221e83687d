// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not the real library),
// written for this app's calls: a plain Service whose callbacks subclasses override.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here calls these callbacks, unlike Firebase, which calls them when messages and tokens
 * arrive.
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each push message received.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when the device's push token changes.
     */
    public void onNewToken(String token) {
    }
}
