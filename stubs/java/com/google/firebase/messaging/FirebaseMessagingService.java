// Stand-in for Firebase Cloud Messaging's service base class (Google's push service, not
// available here): a plain Service whose onMessageReceived a run or test calls with a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
