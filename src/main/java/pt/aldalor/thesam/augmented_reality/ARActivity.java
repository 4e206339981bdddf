package pt.aldalor.thesam.augmented_reality;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import pt.aldalor.thesam.App;

import timber.log.Timber;

/**
 * Augmented reality view of the points of interest: the back camera's preview with AROverlayView
 * on top. The rotation vector sensor turns the world's east-north-up frame into the phone's, and
 * the location providers give the viewer's position. The screen stays upright (portrait), as the
 * projection assumes.
 */
public class ARActivity extends FragmentActivity implements SensorEventListener, LocationListener,
        SurfaceHolder.Callback {
    private static final float DEFAULT_VIEW_ANGLE = 60f;          // degrees, screen height
    private static final long MIN_TIME_BW_UPDATES = 1000;         // ms
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 2; // m

    private SurfaceView cameraView;
    private AROverlayView arOverlayView;
    private Camera camera;
    private SensorManager sensorManager;
    private LocationManager locationManager;

    private final float[] projectionMatrix = new float[16];
    private final float[] rotationMatrix = new float[16];
    private final float[] rotatedProjectionMatrix = new float[16];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FrameLayout root = new FrameLayout(this);
        cameraView = new SurfaceView(this);
        cameraView.getHolder().addCallback(this);
        root.addView(cameraView);
        arOverlayView = new AROverlayView(this);
        root.addView(arOverlayView);
        setContentView(root);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        updateProjectionMatrix(DEFAULT_VIEW_ANGLE, (float) metrics.widthPixels / metrics.heightPixels);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setActivityStatus(true);

        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            if (cameraView.getHolder().getSurface() != null && cameraView.getHolder().getSurface().isValid())
                startPreview(cameraView.getHolder());
        } catch (RuntimeException e) {
            Timber.e("ARActivity camera: " + e);
            camera = null;
        }

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME);
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        App.setActivityStatus(false);
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /**
     * The caller (Utils.startMapAR) asked for the location permission before opening this screen.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        Location last = null;
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location known = locationManager.getLastKnownLocation(provider);
                // GPS, asked last, wins over the network fix.
                if (known != null)
                    last = known;
            }
        }
        if (last != null)
            arOverlayView.updateCurrentLocation(last);
    }

    /**
     * A matrix in the form AROverlayView reads: x/w and y/w run from -0.5 to 0.5 across the view,
     * w is the distance in front of the camera and z is below 0 for points in front of it (the
     * camera looks down the phone's -z axis).
     */
    private void updateProjectionMatrix(float viewAngle, float aspect) {
        float scale = (float) (0.5 / Math.tan(Math.toRadians(viewAngle / 2)));
        projectionMatrix[0] = scale / aspect;
        projectionMatrix[5] = scale;
        projectionMatrix[10] = 1;
        projectionMatrix[11] = -1;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Timber.e("ARActivity preview: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null)
            startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || height == 0)
            return;
        // Turned upright, the camera's horizontal angle spans the screen's height.
        float angle = camera.getParameters().getHorizontalViewAngle();
        updateProjectionMatrix(angle > 0 ? angle : DEFAULT_VIEW_ANGLE, (float) width / height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Row-major phone-to-world rotation; read column-major by Matrix it is world-to-phone.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            Matrix.multiplyMM(rotatedProjectionMatrix, 0, projectionMatrix, 0, rotationMatrix, 0);
            arOverlayView.updateRotatedProjectionMatrix(rotatedProjectionMatrix);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        arOverlayView.updateCurrentLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
