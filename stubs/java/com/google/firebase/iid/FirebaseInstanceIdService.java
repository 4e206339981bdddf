// Stand-in for Firebase Instance ID's service base class (Google's push service, not available
// here): a plain Service whose onTokenRefresh a run or test calls after FirebaseInstanceId.setToken.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
