// Stand-in for Google Maps (play-services-maps is served only from 17.0.0, on AndroidX, so it does
// not fit this support-library app): a provider of the my-location fix; the map activates it while
// the my-location layer is on and deactivates it when the layer goes off or the source is replaced.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
