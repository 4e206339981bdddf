package pt.aldalor.thesam.map.routemaps;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Route between two points from the Google Directions service (XML answer).
 */
public class GMapV2Direction {

    /**
     * mode: "driving", "walking" or "bicycling". Null when the request or the parse fails. Makes
     * a network call, so it must not run on the main thread.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        String url = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + start.latitude + ","
                + start.longitude + "&destination=" + end.latitude + "," + end.longitude
                + "&units=metric&mode=" + mode;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            InputStream in = connection.getInputStream();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            in.close();
            return doc;
        } catch (Exception e) {
            Timber.e("GMapV2Direction " + e);
        }
        return null;
    }

    /**
     * The route's points, decoded from its overview polyline (empty if the answer has none).
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList overview = doc.getElementsByTagName("overview_polyline");
        if (overview.getLength() == 0)
            return points;

        NodeList children = overview.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if ("points".equals(children.item(i).getNodeName()))
                points.addAll(decodePoly(children.item(i).getTextContent()));
        }
        return points;
    }

    /**
     * Encoded polyline: per point, latitude then longitude deltas in 1e-5 degrees, each a zigzag
     * signed number written in 5-bit chunks (low first) plus 63, with 0x20 set on all but the last.
     */
    private ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
