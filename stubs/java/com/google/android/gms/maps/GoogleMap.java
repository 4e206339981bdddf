// Stand-in for Google Maps (play-services-maps is served only from 17.0.0, on AndroidX, so it does
// not fit this support-library app): the map of a SupportMapFragment. It keeps the markers,
// polylines, map type and camera it is given and calls the listeners back; it draws nothing (no
// tiles, no network). Camera moves are applied at once, fitting a box with Web Mercator maths
// (256 px world at zoom 0). Since nothing is drawn, getMarkers, getPolylines, getCameraTarget,
// getCameraZoom and clickMarker (a user's tap on a marker) are the stand-in's own window for runs
// and tests.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MAX_ZOOM = 21.0f;

    private final View view;
    private final View myLocationButton;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationSource locationSource;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private final LocationSource.OnLocationChangedListener sourceListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!myLocationEnabled) {
                return;
            }
            myLocation = location;
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(View view, View myLocationButton) {
        this.view = view;
        this.myLocationButton = myLocationButton;
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, or when it returns false, the camera centres on the fix.
                if ((onMyLocationButtonClickListener == null || !onMyLocationButtonClickListener.onMyLocationButtonClick())
                        && myLocation != null) {
                    cameraTarget = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void animateCamera(CameraUpdate update) {
        if (update.bounds == null) {
            cameraTarget = update.target;
            cameraZoom = Math.min(update.zoom, MAX_ZOOM);
            return;
        }
        int width = update.width > 0 ? update.width : view.getWidth();
        int height = update.height > 0 ? update.height : view.getHeight();
        int innerWidth = width - 2 * update.padding;
        int innerHeight = height - 2 * update.padding;
        if (innerWidth <= 0 || innerHeight <= 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has no size yet");
        }
        LatLngBounds bounds = update.bounds;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        // Share of the world's width and height (Mercator) that the box takes.
        double xShare = lngSpan / 360.0;
        double yShare = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = Math.min(log2(innerWidth / (256.0 * xShare)), log2(innerHeight / (256.0 * yShare)));
        cameraTarget = bounds.getCenter();
        cameraZoom = (float) Math.max(0, Math.min(zoom, MAX_ZOOM));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(sourceListener);
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(sourceListener);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /**
     * A user's tap on a shown marker. Without a listener, or when it returns false, the camera
     * centres on the marker.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return;
        }
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            cameraTarget = marker.getPosition();
        }
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {

        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);
    }
}
