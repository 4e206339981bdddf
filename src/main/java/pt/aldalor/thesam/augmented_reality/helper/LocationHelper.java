package pt.aldalor.thesam.augmented_reality.helper;

import android.location.Location;

/**
 * WGS84 positions to earth-centred (ECEF) metres, and ECEF offsets to the local east-north-up
 * frame of the viewer.
 */
public class LocationHelper {
    private static final double WGS84_A = 6378137.0;                // semi-major axis, m
    private static final double WGS84_E2 = 0.00669437999014;        // first eccentricity squared

    /**
     * Returns {x, y, z} in metres.
     */
    public static float[] WSG84toECEF(Location location) {
        double lat = Math.toRadians(location.getLatitude());
        double lon = Math.toRadians(location.getLongitude());
        double h = location.getAltitude();

        double sinLat = Math.sin(lat);
        double n = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinLat * sinLat);

        float x = (float) ((n + h) * Math.cos(lat) * Math.cos(lon));
        float y = (float) ((n + h) * Math.cos(lat) * Math.sin(lon));
        float z = (float) ((n * (1 - WGS84_E2) + h) * sinLat);
        return new float[]{x, y, z};
    }

    /**
     * Returns {east, north, up, 1} in metres from the current location to the point; the last 1
     * makes it a homogeneous vector for android.opengl.Matrix.
     */
    public static float[] ECEFtoENU(Location currentLocation, float[] ecefCurrentLocation, float[] ecefPOI) {
        double lat = Math.toRadians(currentLocation.getLatitude());
        double lon = Math.toRadians(currentLocation.getLongitude());
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
        double sinLon = Math.sin(lon), cosLon = Math.cos(lon);

        double dx = (double) ecefPOI[0] - ecefCurrentLocation[0];
        double dy = (double) ecefPOI[1] - ecefCurrentLocation[1];
        double dz = (double) ecefPOI[2] - ecefCurrentLocation[2];

        float east = (float) (-sinLon * dx + cosLon * dy);
        float north = (float) (-sinLat * cosLon * dx - sinLat * sinLon * dy + cosLat * dz);
        float up = (float) (cosLat * cosLon * dx + cosLat * sinLon * dy + sinLat * dz);
        return new float[]{east, north, up, 1};
    }
}
