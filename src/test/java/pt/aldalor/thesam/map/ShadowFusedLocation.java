package pt.aldalor.thesam.map;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the fused location provider's part (Google Play services, absent here) behind LocationServices.FusedLocationApi
 * (play-services-location 16.0.0 implements it as internal.location.zzq): it keeps the listeners the app registers and
 * hands them the fixes a test gives.
 */
@Implements(className = "com.google.android.gms.internal.location.zzq")
public class ShadowFusedLocation {

    static final List<LocationListener> listeners = new ArrayList<>();
    static Location last;

    /** A new fix, as the provider reports it. */
    static void deliver(Location fix) {
        last = fix;
        for (LocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(fix);
        }
    }

    @Implementation
    public Location getLastLocation(GoogleApiClient client) {
        return last;
    }

    @Implementation
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        listeners.add(listener);
        return null;
    }

    @Implementation
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
        return null;
    }
}
