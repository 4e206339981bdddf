// Stand-in for Google Maps (play-services-maps is served only from 17.0.0, on AndroidX, so it does
// not fit this support-library app): told when the map of a SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
