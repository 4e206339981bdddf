package pt.aldalor.thesam.map;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays Google Play services' part where the device has none: the check that they are installed says yes. */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServices {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Google's API client (play-services-base 16.0.1's internal.zaaw): connected once a test has the services connect it. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw")
    public static class Client {

        static boolean connected;

        @Implementation
        public boolean isConnected() {
            return connected;
        }
    }
}
