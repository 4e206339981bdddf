/*
 * Draws an augmented-reality overlay of points of interest read from the app database, each as a
 * labelled card and marker circle projected onto the camera view. The constructor loads the
 * points; updateCurrentLocation sorts them and rebuilds their views and East-North-Up (ENU)
 * vectors through init; updateRotatedProjectionMatrix supplies the camera matrix and triggers a
 * redraw. onDraw projects each point to the screen and records its position on the ARPoint, and
 * onTouchEvent hit-tests those positions to focus a card or open its options dialog. Nothing is
 * drawn until a location has been set.
 */
package pt.aldalor.thesam.augmented_reality;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.opengl.Matrix;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.augmented_reality.helper.LocationHelper;
import pt.aldalor.thesam.augmented_reality.model.ARPoint;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.map.MapAbstract;
import pt.aldalor.thesam.map.MapaDetalhe;
import pt.aldalor.thesam.zcustoms.Utils;

public class AROverlayView extends View {

    private final Context context;
    /**
     * Sixteen floats as used by android.opengl.Matrix; the caller's array is kept by reference,
     * not copied.
     */
    private float[] rotatedProjectionMatrix = new float[16];
    private Location currentLocation;
    private final List<ARPoint> arPoints;
    /**
     * This is an index into arPoints, not a point. After a re-sort it refers to whatever point now
     * sits at that position; a reload clears it.
     */
    private int focused;            // Focused POI
    private static final int NOT_ASSIGNED = -1;

    /**
     * Marker circle radius in raw pixels, because Canvas.drawCircle takes pixels and the value is
     * not converted from dp.
     */
    private static final int radius = 30;
    private Paint themeFill, whiteFill;
    private Paint blackStroke;
    /**
     * These view arrays and points are parallel to arPoints by index and are reallocated by every
     * init call, so they must be rebuilt whenever arPoints changes size or order.
     */
    private TextView[] title;
    private TextView[] distance;
    private ImageView[] imageView;
    private ImageView[] info;
    private ImageView[] direction;
    private View[] line;
    private Rect rect;
    /**
     * ENU offset of each point from currentLocation, fed to Matrix.multiplyMV in drawPoint.
     */
    private List<float[]> points;

    public AROverlayView(Context context) {
        super(context);

        this.context = context;

        arPoints = new ArrayList<>();
        focused = NOT_ASSIGNED;

        List<ItemPoint> points = App.getInstance().getDatabase().getPoints();
        if (points.isEmpty()) {
            // An empty database shows a dialog that cannot be cancelled and whose only button
            // finishes the activity, so the context must be an Activity.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(context.getString(R.string.no_nearby_pois))
                .setNeutralButton(context.getString(R.string.sair), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                }).setCancelable(false).create().show();
        } else {
            for (int i = 0; i < points.size(); i++) {
                // Keeps only the first MaxPoints entries, 15 by default, in database order.
                // Latitude and longitude are stored as strings; an entry whose text does not parse
                // as a double is left out.
                if (i < App.getInstance().getPreferences().getInt("MaxPoints", 15)) {
                    ItemPoint point = points.get(i);
                    if (MapAbstract.isDoubleParse(point.getLatitude()) && MapAbstract.isDoubleParse(point.getLongitude()))
                        arPoints.add(new ARPoint(point.getId(), point.getTitle(), point.getImageLinkOpc(), Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()), 0));
                }
            }
        }
    }

    private boolean initiated;
    /**
     * Always returns true; onDraw stores that result in initiated so that this first build runs
     * only once there, while updateCurrentLocation and updateItemRestrictions call it directly to
     * rebuild.
     */
    private boolean init() {

        themeFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        themeFill.setStyle(Paint.Style.FILL);
        themeFill.setColor(getResources().getColor(R.color.azul));

        whiteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteFill.setStyle(Paint.Style.FILL);
        whiteFill.setColor(Color.WHITE);

        blackStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackStroke.setStyle(Paint.Style.STROKE);
        blackStroke.setColor(Color.BLACK);
        blackStroke.setStrokeWidth(1);

        Paint grayFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayFill.setStyle(Paint.Style.FILL);
        grayFill.setColor(getResources().getColor(android.R.color.darker_gray));

        title = new TextView [arPoints.size()];
        distance = new TextView [arPoints.size()];
        imageView = new ImageView [arPoints.size()];
        direction = new ImageView [arPoints.size()];
        info = new ImageView [arPoints.size()];
        line = new View [arPoints.size()];
        points = new ArrayList<>(arPoints.size());

        // Reads currentLocation, so it must be set before this runs; onDraw guards on that, and
        // updateCurrentLocation sets it first.
        float[] currentLocationInECEF = LocationHelper.WSG84toECEF(currentLocation);
        // Card background of 150 by 80 dp, drawn with its top-left corner at 55 dp left of and 105
        // dp above the marker.
        rect = new Rect(0, 0, Utils.dpToPx(context, 150), Utils.dpToPx(context, 80));

        for (int i = 0; i < arPoints.size(); i++) {

            ARPoint point = arPoints.get(i);
            float[] pointInECEF = LocationHelper.WSG84toECEF(point.getLocation());
            float[] pointInENU = LocationHelper.ECEFtoENU(currentLocation, currentLocationInECEF, pointInECEF);
            points.add(pointInENU);

            /** Title */
            String text = point.getName();
            title[i] = new TextView(context);
            title[i].setTextColor(Color.BLACK);
            // Views created here are never attached to a parent, so each one is given a size by
            // calling layout directly before drawPoint renders it onto the canvas.
            title[i].layout(0, 0, Utils.dpToPx(context, 140), Utils.dpToPx(context, 22));
            title[i].setEllipsize(TextUtils.TruncateAt.END);
            title[i].setGravity(Gravity.CENTER);
            title[i].setMaxLines(1);
            title[i].setTextSize(14);
            title[i].setText(text);

            /** Distance */
            String dist = point.getDistance(currentLocation) + "m";
            distance[i] = new TextView(context);
            distance[i].layout(0, Utils.dpToPx(context, 20), Utils.dpToPx(context, 150), Utils.dpToPx(context, 40));
            distance[i].setTextColor(Color.DKGRAY);
            distance[i].setEllipsize(TextUtils.TruncateAt.END);
            distance[i].setGravity(Gravity.CENTER);
            distance[i].setTextSize(12);
            distance[i].setText(dist);

            /** Image */
            int size = Utils.dpToPx(context, 80);
            imageView[i] = new ImageView(context);
            imageView[i].setLayoutParams(new ViewGroup.LayoutParams(size, size));
            imageView[i].layout(0, 0, size, size);
            imageView[i].requestLayout();

            // Uses the stored image only if it names a file that exists in the app's files
            // directory; otherwise the launcher icon is shown.
            if (point.getImage() != null && !point.getImage().equals("")) {
                File file = new File(context.getFilesDir(), point.getImage());
                if (file.exists()) {
                    Glide.with(context).load("file://" + file.getPath()).apply(new RequestOptions().override(size, size).centerCrop()).into(imageView[i]);
                } else {
                    Glide.with(context).load(R.drawable.ic_launcher).apply(new RequestOptions().override(size, size).centerCrop()).into(imageView[i]);
                }
            } else {
                Glide.with(context).load(R.drawable.ic_launcher).apply(new RequestOptions().override(size, size).centerCrop()).into(imageView[i]);
            }

            /** Section line */
            line[i] = new View(context);
            line[i].setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(context, 140), Utils.dpToPx(context, 2)));
            line[i].layout(0, 0, Utils.dpToPx(context, 140), Utils.dpToPx(context, 1));
            line[i].setBackgroundColor(Color.DKGRAY);
            line[i].requestLayout();

            /** Info Icon */
            size = Utils.dpToPx(context, 30);
            info[i] = new ImageView(context);
            info[i].setLayoutParams(new ViewGroup.LayoutParams(size, size));
            info[i].layout(0, 0, size, size);
            info[i].setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            info[i].requestLayout();
            Glide.with(context).load(R.drawable.bt_map_description).apply(new RequestOptions().override(size, size).centerCrop()).into(info[i]);

            /** Directions Icon */
            direction[i] = new ImageView(context);
            direction[i].setLayoutParams(new ViewGroup.LayoutParams(size, size));
            direction[i].layout(0, 0, size, size);
            direction[i].setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            direction[i].requestLayout();
            Glide.with(context).load(R.drawable.bt_map_directions).apply(new RequestOptions().override(size, size).centerCrop()).into(direction[i]);
        }

        return true;
    }

    /**
     * Each new matrix redraws the overlay, so the card positions follow the device's orientation.
     */
    public void updateRotatedProjectionMatrix(float[] rotatedProjectionMatrix) {
        this.rotatedProjectionMatrix = rotatedProjectionMatrix;
        this.invalidate();

    }

    public void updateCurrentLocation(final Location currentLocation){
        this.currentLocation = currentLocation;

        // Sorts farthest first: the comparator returns 1 when first is nearer. Nearer points are
        // therefore drawn later, on top, and onTouchEvent, which walks the list backwards, tests
        // them first.
        Collections.sort(arPoints, new Comparator<ARPoint>() {
            @Override
            public int compare(ARPoint first, ARPoint second) {
                return first.getDistance(currentLocation) < second.getDistance(currentLocation) ? 1 : -1;
            }
        });

        this.invalidate();
        // Rebuilds the views and ENU vectors in the new sorted order, so points.get(i) again
        // matches arPoints.get(i) and the distance labels show the new location.
        init();
    }

    /**
     * Draws the focused point last so its card lies above all the others.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (currentLocation == null) {
            return;
        }

        if (!initiated) {
            initiated = init();
        }

        for (int i = 0; i < arPoints.size(); i++) {
            if (i != focused) {
                drawPoint(canvas, i, false);
            }
        }

        if (focused == NOT_ASSIGNED) {
            return;
        }
        drawPoint(canvas, focused, true);
    }

    /**
     * Reused output buffer for every point's projection, so no array is allocated on each draw.
     */
    private final float[] cameraCoordinateVector = new float[4];
    private void drawPoint(Canvas canvas, int i, boolean focused) {

//        ENU To Camera Coordinate System
        Matrix.multiplyMV(cameraCoordinateVector, 0, rotatedProjectionMatrix, 0, points.get(i), 0);

        // Points whose third camera-space component is not negative are skipped. For the rest, x
        // and y are the perspective-divided coordinates mapped to the canvas: with x/w = 0.1 on a
        // 1000 px wide canvas, x = (0.5 + 0.1) * 1000 = 600. y is negated because screen y grows
        // downward.
        if (cameraCoordinateVector[2] < 0) {

//          Camera Coordinate System to Screen Coordinate System
            float x  = (0.5f + cameraCoordinateVector[0]/cameraCoordinateVector[3]) * canvas.getWidth();
            float y = (0.5f - cameraCoordinateVector[1]/cameraCoordinateVector[3]) * canvas.getHeight();

            Paint fillColor = whiteFill;
            Paint strokeColor = blackStroke;
            int t_color = Color.BLACK;
            int d_color = Color.DKGRAY;
            try {
                arPoints.get(i).x = x;
                // Stores the screen position for hit-testing in onTouchEvent, with y raised 15 dp
                // above the marker centre. Points that are never drawn keep whatever position they
                // held before.
                arPoints.get(i).y = y - Utils.dpToPx(context, 15);

                //Draw background
                canvas.save();
                canvas.translate(x - Utils.dpToPx(context, 55), y - Utils.dpToPx(context, 105));
                canvas.drawRect(rect, fillColor);
                canvas.drawRect(rect, strokeColor);
                canvas.restore();

                // Title
                canvas.save();
                canvas.translate(x - Utils.dpToPx(context, 50), y - Utils.dpToPx(context, 100));
                title[i].setTextColor(t_color);
                title[i].draw(canvas);
                canvas.restore();

                // Distance
                canvas.save();
                canvas.translate(x - Utils.dpToPx(context, 55), y - Utils.dpToPx(context, 80));
                distance[i].setTextColor(d_color);
                distance[i].draw(canvas);
                canvas.restore();

                // Line
                canvas.save();
                canvas.translate(x - Utils.dpToPx(context, 50), y - Utils.dpToPx(context, 60));
                line[i].setBackgroundColor(d_color);
                line[i].draw(canvas);
                canvas.restore();

                //Icon
                canvas.save();
                // The thumbnail is 80 dp wide and sits directly to the left of the card, spanning
                // x - 135 dp to x - 55 dp.
                canvas.translate(x - Utils.dpToPx(context, 55) - Utils.dpToPx(context, 80), y - Utils.dpToPx(context, 105));
                imageView[i].draw(canvas);
                canvas.restore();

                // Description
                canvas.save();
                // The info icon is placed 5 dp right of the marker inside the card's lower half;
                // the tint set after drawing applies from the next frame onward.
                canvas.translate(x + Utils.dpToPx(context, 5), y - Utils.dpToPx(context, 57));
                info[i].draw(canvas);
                info[i].setColorFilter(d_color, PorterDuff.Mode.MULTIPLY);
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Marker circle at the point's screen position
            canvas.drawCircle(x, y, radius, fillColor);
            canvas.drawCircle(x, y, radius, blackStroke);
        }
    }

    /**
     * Returns 1 for the info zone (x - 50 dp to x + 100 dp), 3 for anywhere else in the wider zone
     * (x - 135 dp to x + 100 dp), and 0 for a miss. Both zones share the vertical band from 105 dp
     * to 25 dp above the stored y. A tap at (x + 20 dp, y - 60 dp) gives 1, and one at (x - 100
     * dp, y - 60 dp) gives 3.
     */
    private int checkIfHitsPoint(ARPoint point, float x, float y) {
        final float left = point.x - Utils.dpToPx(context, 135);
        final float right = point.x + Utils.dpToPx(context, 100);
        final float top = point.y - Utils.dpToPx(context, 105);
        final float bottom = point.y - Utils.dpToPx(context, 25);

        final float infoLeft = point.x - Utils.dpToPx(context, 50);
        final float infoRight = point.x + Utils.dpToPx(context, 100);

        if (checkIfHits(point, x, y, infoLeft, infoRight, top, bottom)) {
            return 1;
        }

        if (checkIfHits(point, x, y, left, right, top, bottom)) {
            return 3;
        }

        return 0;
    }

    /**
     * Besides the rectangle, any tap within 20 dp of the stored position in both axes counts as a
     * hit, so a tap close to the marker gives 1 from checkIfHitsPoint.
     */
    private boolean checkIfHits(ARPoint point, float x, float y, float left, float right, float top, float bottom) {
        return (y >= top && x >= left && y <= bottom && x <= right)
            || (Math.abs(x - point.x) < Utils.dpToPx(context, 20)
                && Math.abs(y - point.y) < Utils.dpToPx(context, 20));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            ARPoint focusedP;
            int hitNum;
            // Walks from the end of the list, which holds the nearest point and the one drawn on
            // top, so overlapping cards resolve in favour of the one that is visible.
            for (int i = arPoints.size() - 1; i >= 0; i--) {
                final ARPoint point = arPoints.get(i);
                focusedP = null;

                // The currently focused point is looked up again on each pass so that it can be
                // compared with the candidate below.
                if (focused != NOT_ASSIGNED) {
                    focusedP = arPoints.get(focused);
                }

                Log.e("Point", "Hitting rectangle " + point.getName() + " " + event.getX() + " " + event.getY());
                hitNum = checkIfHitsPoint(point, event.getX(), event.getY());

                if (hitNum > 0) {
                    Log.e("Point", "------ Hitting focused " + hitNum);
                    // A tap on the focused card opens the dialog only in its info zone; any other
                    // hit on it ends the search without changing focus.
                    if (focused == i) {
                        if (hitNum == 1) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            dialogBuilder.setMessage("Escolha uma das opções.").setTitle(point.getName())
                                .setNeutralButton("Fechar", null)
                                .setPositiveButton("Direcções", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Opens a Google Maps directions URL for the point's
                                            // coordinates; if the intent cannot be started, the
                                            // exception is ignored.
                                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse("http://maps.google.com/maps?daddr=" + point.getLocation().getLatitude() + "," + point.getLocation().getLongitude()));
                                            context.startActivity(intent);
                                        } catch (Exception e) {}
                                    }
                                })
                                .setNegativeButton("Mais info", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the detail screen for this point's database id.
                                        Intent intent = new Intent(context, MapaDetalhe.class);
                                        intent.putExtra("id", point.getId());
                                        intent.putExtra("INFO_THEME", context.getString(R.string.mapa_ar));
                                        context.startActivity(intent);
                                    }
                                }).show();
                        }
                        break;
                    } else if (focused == NOT_ASSIGNED || checkIfHitsPoint(focusedP, event.getX(), event.getY()) == 0) {
                        focused = i;
                        break;
                    }
                }
            }
        }

        // The result comes from the base View, so this method does not claim the event itself.
        return super.onTouchEvent(event);
    }

    /**
     * Reloads the points with an explicit cap instead of the MaxPoints preference and clears the
     * focus index, because its old position may no longer exist.
     */
    public void updateItemRestrictions(int maxPoints) {
        List<ItemPoint> points = App.getInstance().getDatabase().getPoints();

        arPoints.clear();
        focused = NOT_ASSIGNED;
        for (int i = 0; i < points.size(); i++) {
            if (i < maxPoints) {
                ItemPoint point = points.get(i);
                if (MapAbstract.isDoubleParse(point.getLatitude()) && MapAbstract.isDoubleParse(point.getLongitude()))
                    arPoints.add(new ARPoint(point.getId(), point.getTitle(), point.getImageLinkOpc(), Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()), 0));
            }
        }
        // The message appears only when the database holds no points at all, not when every point
        // was filtered out.
        if (points.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.no_nearby_pois_filter), Toast.LENGTH_SHORT).show();
        }
        // Reallocates the per-point arrays to the new size; the list is not re-sorted until the
        // next location update.
        init();
    }
}
