/*
 * Reads a GPX track bundled in the app's assets on a background thread and hands its points and
 * bounding box to an IMap listener on the UI thread. doInBackground runs getCoordinatesGPXbyDay.
 * That method chooses at most one asset name from the device's current date, parses every trkpt
 * element with a DOM parser into LatLng points, and derives a LatLngBounds from their extreme
 * coordinates. Results pass from the background step to onPostExecute through the points and
 * bounds fields. onPostExecute calls the listener only when points is not null.
 */
package pt.aldalor.thesam.map;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AsyncTask to get gpx file
 */
public class GetGPXFileAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Receiver of the parsed track; it is dereferenced in onPostExecute whenever points is not
     * null, so it must be set by then.
     */
    private IMap listener = null;

    /**
     * Used only to reach the application's AssetManager from the background thread.
     */
    private Activity context;

    /**
     * Filled on the worker thread and read in onPostExecute; null means no file was chosen or
     * reading failed before the list was created, and then the listener is not called.
     */
    private List<LatLng> points;

    /**
     * Smallest box holding every point, built from the minimum and maximum latitude and longitude;
     * not assigned when the track has no points.
     */
    private LatLngBounds bounds;
    /**
     * Set from the first trkpt of the chosen file.
     */
    private LatLng inicialFocus;

    /**
     * Constructor method
     * each parameter is initialized.
     *
     * @param listener
     * @param context
     */
    public GetGPXFileAsync(IMap listener, Activity context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // All the asset I/O and XML parsing happens here, so it runs off the UI thread.
        getCoordinatesGPXbyDay();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // A null list skips the callback entirely, while an empty list from a track with no trkpt
        // is still delivered, with bounds unassigned.
        if (points != null) {
            listener.putGPXPointsinMap(points, bounds);
        }
    }

    /**
     * Same parsing as getCoordinatesGPXbyDay, but always from the map.gpx asset and without
     * recording the first point. Here points becomes an empty list before the file is opened, so a
     * failure during parsing leaves points empty or partly filled instead of null.
     */
    private void getAllCoordinatesGPX() {
        points = null;
        try {
            String nomeficheiro = "map.gpx";
            AssetManager assManager = context.getApplicationContext().getAssets();

            InputStream is = null;
            points = new ArrayList<>();

            // If opening fails the error is only printed and is stays null; the parse below then
            // fails into the outer catch.
            try {
                is = assManager.open(nomeficheiro);
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream caInput = new BufferedInputStream(is);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(caInput);
            Element root = dom.getDocumentElement();
            NodeList items = root.getElementsByTagName("trkpt");

            // Each trkpt must carry lat and lon attributes holding decimal numbers; a missing
            // attribute or an unparsable value throws and ends the loop through the outer catch.
            for (int j = 0; j < items.getLength(); j++) {
                Node item = items.item(j);
                NamedNodeMap attrs = item.getAttributes();
                points.add(new LatLng(Double.parseDouble(attrs.getNamedItem("lat").getTextContent()),
                        Double.parseDouble(attrs.getNamedItem("lon").getTextContent())));
            }
            List<Double> latList = new ArrayList<>();
            List<Double> longList = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                latList.add(points.get(i).latitude);
                longList.add(points.get(i).longitude);
            }
            // Example: points (38.7, -9.3) and (38.9, -9.1) give southWest (38.7, -9.3) and
            // northEast (38.9, -9.1). With no points, Collections.max throws
            // NoSuchElementException and bounds is not set.
            double maxlat = Collections.max(latList);
            double maxlon = Collections.max(longList);
            double minlat = Collections.min(latList);
            double minlon = Collections.min(longList);
            LatLng southWest = new LatLng(minlat, minlon);
            LatLng northEast = new LatLng(maxlat, maxlon);
            bounds = new LatLngBounds(southWest, northEast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the gpx asset for the current day, reads its track points
     * and computes the bounds that contain them.
     */
    private void getCoordinatesGPXbyDay() {
        // Reset so that a failure before the list is created leaves points null and suppresses the
        // callback.
        points = null;
        Date today = new Date();
        String[] nameOfGpxFiles = null;
        try {
            // The first branch takes the prologue file when today is before a fixed cutoff
            // instant, or when its month and day equal a fixed pair. Every later branch formats
            // only the month and day, so each match repeats in any year. Formatting and parsing
            // use the device's default time zone.
            if (today.before(new SimpleDateFormat("yyyy:MM:dd").parse("2016:07:27")) || new SimpleDateFormat("MM:dd").format(today).equals("07:27")) {

                nameOfGpxFiles = new String[]{"0prologo.gpx"};

            } else if (new SimpleDateFormat("MM:dd").format(today).equals("07:28")) {
                nameOfGpxFiles = new String[]{"1etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("07:29")) {
                nameOfGpxFiles = new String[]{"2etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("07:30")) {
                nameOfGpxFiles = new String[]{"3etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("07:31")) {
                nameOfGpxFiles = new String[]{"4etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("08:01")) {
                nameOfGpxFiles = new String[]{"5etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("08:03")) {
                nameOfGpxFiles = new String[]{"6etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("08:04")) {
                nameOfGpxFiles = new String[]{"7etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("08:05")) {
                nameOfGpxFiles = new String[]{"8etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("08:06")) {
                nameOfGpxFiles = new String[]{"9etapa.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(today).equals("08:07")) {
                nameOfGpxFiles = new String[]{"10etapa.gpx"};
            } else {
                // With no month-day match, the last stage file is used after another fixed
                // instant; otherwise nameOfGpxFiles stays null.
                if (today.after(new SimpleDateFormat("yyyy:MM:dd").parse("2015:08:07"))) {
                    nameOfGpxFiles = new String[]{"10etapa.gpx"};
                }
            }
        } catch (ParseException e) {
            // A failure to parse the fixed cutoff strings is only printed, and nameOfGpxFiles may
            // then still be null.
            e.printStackTrace();
        }

        try {
            String nomeficheiro = "";
            AssetManager assManager = context.getApplicationContext().getAssets();
            InputStream is = null;
            // Leaves nomeficheiro holding the last array entry; each array built above has exactly
            // one. If no name was chosen, reading length throws NullPointerException, which is
            // caught below, so points stays null.
            for (int i = 0; i != nameOfGpxFiles.length; i++) {
                nomeficheiro = nameOfGpxFiles[i];
            }
            try {
                is = assManager.open(nomeficheiro);
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream caInput = new BufferedInputStream(is);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(caInput);
            Element root = dom.getDocumentElement();
            NodeList items = root.getElementsByTagName("trkpt");
            // The list is created only after the document parsed, so a missing or malformed file
            // keeps points null and no callback happens.
            points = new ArrayList<>();

            for (int j = 0; j < items.getLength(); j++) {
                Node item = items.item(j);
                NamedNodeMap attrs = item.getAttributes();
                // Only the first trkpt sets inicialFocus; every point, the first included, is
                // appended in document order.
                if (j == 0) {
                    inicialFocus = new LatLng(Double.parseDouble(attrs.getNamedItem("lat").getTextContent()),
                            Double.parseDouble(attrs.getNamedItem("lon").getTextContent()));
                }
                points.add(new LatLng(Double.parseDouble(attrs.getNamedItem("lat").getTextContent()),
                        Double.parseDouble(attrs.getNamedItem("lon").getTextContent())));
            }
            List<Double> latList = new ArrayList<>();
            List<Double> longList = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                latList.add(points.get(i).latitude);
                longList.add(points.get(i).longitude);
            }
            // Minima and maxima are taken separately per axis, so a corner of the bounds need not
            // be an actual track point.
            double maxlat = Collections.max(latList);
            double maxlon = Collections.max(longList);
            double minlat = Collections.min(latList);
            double minlon = Collections.min(longList);
            LatLng southWest = new LatLng(minlat, minlon);
            LatLng northEast = new LatLng(maxlat, maxlon);
            bounds = new LatLngBounds(southWest, northEast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
