/*
 * Handles a refreshed push token by reading the new token and, once the back office answers a
 * getToken request, posting that token with postCode.
 */
package pt.aldalor.thesam.notifications;

import android.util.Log;

import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pt.aldalor.thesam.App;

public class FirebaseInstanceService extends FirebaseInstanceIdService {

    private static final String TAG = "NOTIFICATIONS";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String refreshedToken) {
        // The listener ignores the content of the response; any answer triggers postCode with the
        // token captured here.
        App.getInstance().getBO().getToken(new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                Log.e(TAG, "OnTokenResponse");
                App.getInstance().getBO().postCode(refreshedToken);
            }
        });
    }
}
