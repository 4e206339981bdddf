package pt.aldalor.thesam.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * To be implemented in map related classes. This interface is
 * then used by asynchronous task, to update props in the map, once reaches onPostExecute.
 *
 */
public interface IMap {

    /**
     * Put image, title and info
     * @param id
     * @param latlng
     * @param hour
     * @param name
     * @param color
     * @param image
     */
    void putUserImageInMap(String id, LatLng latlng, String hour, String name, String color, Bitmap image);

    /**
     * Called on the UI thread with the track points and their bounds; bounds may be null when the
     * track had no points.
     */
    void putGPXPointsinMap(List<LatLng> points, LatLngBounds bounds);
}
