// Stand-in for the Firebase Messaging service (not the real SDK): a test delivers tokens and pushes
// through onNewToken / onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
}
