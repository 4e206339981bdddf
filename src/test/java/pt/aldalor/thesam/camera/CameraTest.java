/*
 * Drives MainActivity through the camera screen against DeviceCamera, a shadow that replaces the
 * platform camera and whose static state (busy, opened, scene) device() resets before each test.
 * openCamera taps the menu button, grants the permissions it asks for and reports the preview
 * surface as created. shoot presses capture and waits for the sticker step, and shot decodes the
 * saved file and classifies it before going back to the camera. The tests cover focus and picture
 * size choice, tap to focus, switching cameras, the sticker, gallery and pager, the system camera
 * intent when open fails, and rotation or mirroring by accelerometer tilt and camera facing.
 */
package pt.aldalor.thesam.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.menus.MenuXadrez;
import pt.aldalor.thesam.photos.camera.PhotoAddSticker;
import pt.aldalor.thesam.photos.camera.PhotoPreview;
import pt.aldalor.thesam.photos.camera.PhotosGallery;
import pt.aldalor.thesam.photos.camera.PhotosPager;
import pt.aldalor.thesam.photos.camera.TakeAPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Menu entry 6: the camera, the sticker step, the photos taken; the system camera when ours can't be opened.
 * Legacy graphics (native graphics has no Linux Arm build): it keeps a bitmap's pixels only when it is copied as it is,
 * so a turned or mirrored photo shows as "changed".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CameraTest extends TestSupport {

    /**
     * Robolectric's camera plus the device's part: focus modes and areas, picture sizes, parameters handed out as a
     * copy and refused when an area's weight is outside 1..1000, the JPEG of a shot, a camera held by another app.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * When true, open throws the same message the platform gives when another app holds the
         * camera.
         */
        static boolean busy;
        /**
         * The camera the last open call returned; tests read it to check previewing and release.
         */
        static Camera opened;
        /**
         * The picture each shot returns, compressed as JPEG.
         */
        static Bitmap scene;
        /**
         * The Camera this shadow stands behind; it is passed to the callbacks and bound to each
         * Parameters copy.
         */
        @RealObject Camera real;

        @Implementation
        protected static Camera open(int id) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            opened = ShadowCamera.open(id);
            Camera.Parameters parameters = opened.getParameters();
            // Only camera 0 offers auto, continuous-picture and macro; every other id offers only
            // fixed focus.
            shadowOf(parameters).setSupportedFocusModes(id == 0 ? new String[]{"auto", "continuous-picture", "macro"} : new String[]{"fixed"});
            shadowOf(parameters).setMaxNumFocusAreas(1);
            // All three sizes are 4:3, so the size chosen shows the width rule: 4000 is too wide
            // and 1200 beats 640.
            parameters.set("picture-size-values", "4000x3000,1200x900,640x480");
            // Goes through the override below; with no focus areas set yet, the weight check
            // passes.
            opened.setParameters(parameters);
            return opened;
        }

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            // A new Parameters bound to the real camera and filled from the flattened stored
            // values, so a change the code makes only takes effect through setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, real));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Override
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // A null focus area list counts as empty.
            for (Camera.Area area : parameters.getFocusAreas() == null ? new ArrayList<Camera.Area>() : parameters.getFocusAreas()) {
                if (area.weight < 1 || area.weight > 1000) {
                    throw new RuntimeException("setParameters failed");
                }
            }
            super.setParameters(parameters);
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The raw callback gets null data before the JPEG callback gets the compressed bytes.
            raw.onPictureTaken(null, real);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    @Before
    public void device() {
        // Cameras are keyed by their facing, so back is id 0 with orientation 90 and front is id 1
        // with orientation 270.
        ShadowCamera.clearCameraInfo();
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The static fields outlive a test, so the busy flag and the picture are set again each
        // time.
        DeviceCamera.busy = false;
        DeviceCamera.scene = scene();
    }

    @Test
    public void shotGetsAStickerAndIsListedInThePhotosTaken() throws Exception {
        MainActivity main = openMain();
        TakeAPhoto camera = openCamera(main);
        Camera back = DeviceCamera.opened;
        // Previewing began once openCamera reported the surface as created.
        assertTrue(shadowOf(back).isPreviewing());
        // Continuous focus for pictures, the one preferred; the widest 4:3 picture within 1200 pixels.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getParameters().getFocusMode());
        assertEquals("1200x900", back.getParameters().get("picture-size"));

        // Tap to focus: the camera focuses there, capture waits for it, the square shows for a second.
        View preview = camera.getView().findViewById(R.id.camera_preview_view);
        View capture = camera.getView().findViewById(R.id.button_capture);
        // One finger at (100, 120) with a touch size of 40.
        MotionEvent.PointerProperties[] finger = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 120;
        at[0].touchMajor = at[0].touchMinor = 40;
        long now = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, finger, at, 0, 0, 1, 1, 0, 0, 0, 0);
        preview.dispatchTouchEvent(tap);
        // The tap must start autofocus on the back camera and place a focus area.
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        assertNotNull("the tapped area reaches the camera", back.getParameters().getFocusAreas());
        // Capture stays disabled until the focus callback arrives.
        assertFalse(capture.isEnabled());
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertTrue(capture.isEnabled());
        View square = camera.getView().findViewById(R.id.drawing_view);
        // A 40-pixel square centred on the tap: 100 ± 20 across and 120 ± 20 down.
        assertEquals(new RectF(80, 100, 120, 140), drawn(square).getLastDrawnRect().rect);
        // After 1.1 s nothing is drawn, so the square has been taken away within the second.
        idle(1100);
        assertEquals(0, drawn(square).getRectPaintHistoryCount());
        // A focus that fails (low light, a plain surface) gives the capture back too.
        preview.dispatchTouchEvent(tap);
        assertFalse(capture.isEnabled());
        shadowOf(back).invokeAutoFocusCallback(false, back);
        assertTrue(capture.isEnabled());
        // Lets the second square time out before the camera switch.
        idle(1100);

        // Switch to the front camera; the choice is kept.
        camera.getView().findViewById(R.id.button_switch_camera).performClick();
        assertTrue(shadowOf(back).isReleased());
        // The front camera is id 1, and the same id is stored under "CAMERA".
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, App.getInstance().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getInt("CAMERA", 0));

        PhotoAddSticker sticker = shoot(main, camera);
        String path = sticker.getArguments().getString("PHOTO_PATH");
        // The saved photo keeps the 40-pixel width of the 40x30 scene.
        assertEquals(40, BitmapFactory.decodeFile(path).getWidth());

        // The first sticker, shown at the centre, saved into the photo.
        ((LinearLayout) sticker.getView().findViewById(R.id.stickers_list)).getChildAt(0).performClick();
        View placed = sticker.getView().findViewById(R.id.sticker);
        View frame = sticker.getView().findViewById(R.id.photo_frame);
        // The sticker is a third of the frame's width.
        assertTrue(placed.getVisibility() == View.VISIBLE && placed.getLayoutParams().width == frame.getWidth() / 3);
        // Its centre lies within one pixel of the frame's centre.
        assertEquals(frame.getWidth() / 2f, placed.getX() + placed.getLayoutParams().width / 2f, 1);
        sticker.getView().findViewById(R.id.button_save).performClick();
        waitFor("the saved photo", () -> top(main) instanceof PhotoPreview);
        // The preview receives the same file path under its own key, so the sticker was saved into
        // the photo.
        assertEquals(path, top(main).getArguments().getString("PICTURE PATH"));
        // Drawing the sticker leaves the height at 30.
        assertEquals(30, BitmapFactory.decodeFile(path).getHeight());

        // Back past the sticker step to the camera, then its gallery and pager.
        main.onBackPressed();
        assertTrue(top(main) == camera && shadowOf(DeviceCamera.opened).isPreviewing());
        camera.getView().findViewById(R.id.button_gallery).performClick();
        waitFor("the photos taken", () -> top(main) instanceof PhotosGallery);
        // Gives the gallery time to load its list before the grid is read.
        idle(100);
        GridView grid = top(main).getView().findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The gallery's single entry is the path of the photo just saved.
        assertEquals(path, grid.getAdapter().getItem(0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor("one photo", () -> top(main) instanceof PhotosPager);
        assertEquals(1, ((ViewPager) top(main).getView().findViewById(R.id.pager)).getAdapter().getCount());

        main.onBackPressed();
        assertTrue(top(main) instanceof PhotosGallery);
        main.onBackPressed();
        assertTrue(top(main) == camera);
        main.onBackPressed();
        // Leaving the camera brings back the menu and releases the camera.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof MenuXadrez);
        assertTrue(shadowOf(DeviceCamera.opened).isReleased());
    }

    @Test
    public void cameraInUseFallsBackToTheSystemCamera() throws Exception {
        // Every open now throws, so the screen has no camera of its own.
        DeviceCamera.busy = true;
        MainActivity main = openMain();
        TakeAPhoto camera = openCamera(main);
        View capture = camera.getView().findViewById(R.id.button_capture);

        // A pinch on the preview, which has no camera behind it, changes nothing.
        int[] at = new int[2];
        // The pointers are placed relative to the preview's position in the window.
        camera.getView().findViewById(R.id.camera_preview_view).getLocationInWindow(at);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] spread = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        // Down, a second finger down at index 1, two moves, that finger up, then up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The gap between the fingers is 40 + 40 × i, from 40 at step 0 to 240 at step 5, each
            // step 50 ms apart; only the first and last events carry one pointer.
            spread[0].x = at[0] + 100 - 20 * i;
            spread[1].x = at[0] + 140 + 20 * i;
            spread[0].y = spread[1].y = at[1] + 100;
            main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, actions[i], i == 0 || i == 5 ? 1 : 2, fingers, spread, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(top(main) == camera && capture.isEnabled());

        // Cancelled in the system camera: nothing changes.
        capture.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index in the upper bits.
        assertEquals(1888, asked.requestCode & 0xffff);
        // The cancel comes with no data.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle(200);
        assertTrue(top(main) == camera);

        // A picture taken there goes to the sticker step.
        capture.performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        // The system camera's result holds the picture as the "data" bitmap, here the 40x30 scene.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", scene()));
        waitFor("the sticker step", () -> top(main) instanceof PhotoAddSticker);
        Bitmap saved = BitmapFactory.decodeFile(top(main).getArguments().getString("PHOTO_PATH"));
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
    }

    /** ApplySticker mirrors front-camera shots, rotates by the device's tilt, and reports a failed save. */
    @Test
    public void stickerStepMirrorsFrontShotsRotatesByTiltAndReportsAFailedSave() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the main screen opens, so the orientation listener finds an
        // accelerometer.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = openMain();
        TakeAPhoto camera = openCamera(main);

        // The saved photo's size, and whether it is kept as taken; tilt angles as OrientationEventListener gives them.
        assertEquals("no tilt yet: turned 180", "40x30 changed", shot(main, camera));
        tilt(sensors, accelerometer, 9.8f, 0);
        assertEquals("270: as taken", "40x30 as taken", shot(main, camera));
        tilt(sensors, accelerometer, 0, 9.8f);
        assertEquals("0, upright: turned 90", "30x40 changed", shot(main, camera));
        tilt(sensors, accelerometer, 0, -9.8f);
        assertEquals("180: as before", "30x40 changed", shot(main, camera));
        tilt(sensors, accelerometer, -9.8f, 0);
        assertEquals("90: turned 180", "40x30 changed", shot(main, camera));
        // Back to the tilt read as 270, so the front shot differs from the back one only by the
        // camera's facing.
        tilt(sensors, accelerometer, 9.8f, 0);
        camera.getView().findViewById(R.id.button_switch_camera).performClick();
        // Same size and tilt as the back camera's "as taken" shot, yet changed, because the front
        // shot is mirrored.
        assertEquals("front, 270: mirrored", "40x30 changed", shot(main, camera));

        // No place to save: the error is told, the progress goes, the camera is usable again.
        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory must be empty before it can be deleted.
        for (File photo : pictures.listFiles()) {
            photo.delete();
        }
        // A plain file takes the directory's place, so writing the photo there fails.
        assertTrue(pictures.delete() && pictures.createNewFile());
        camera.getView().findViewById(R.id.button_capture).performClick();
        waitFor("the error", () -> main.getString(R.string.error_taking_photo).equals(ShadowToast.getTextOfLatestToast()));
        // Every dialog the screen showed, the progress one included, is closed again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertTrue(top(main) == camera && camera.getView().findViewById(R.id.button_capture).isEnabled());
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
    }

    /**
     * Cameras are registered by facing, so the facing is also the id that opens them.
     */
    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /** Red, with a blue block in the top left corner. */
    private static Bitmap scene() {
        Bitmap scene = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.RED);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                scene.setPixel(x, y, Color.BLUE);
            }
        }
        return scene;
    }

    /** Menu entry 6; the permissions granted as the system asks the user; the preview's surface made. */
    private static TakeAPhoto openCamera(MainActivity main) throws Exception {
        tap(main, R.id.line1_bt6);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main).getNextStartedActivityForResult(); // the system's permission screen
        // The low 16 bits carry the code the camera screen asked with.
        assertEquals(122, request.requestCode & 0xffff);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for each permission.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        waitFor("the camera", () -> top(main) instanceof TakeAPhoto);
        idle(100);
        SurfaceView preview = top(main).getView().findViewById(R.id.camera_preview_view);
        // Iterates over a copy, so a callback that changes the registered list does not disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        return (TakeAPhoto) top(main);
    }

    /** Shutter: the sticker step opens with the photo saved. */
    private static PhotoAddSticker shoot(MainActivity main, TakeAPhoto camera) throws Exception {
        camera.getView().findViewById(R.id.button_capture).performClick();
        waitFor("the sticker step", () -> top(main) instanceof PhotoAddSticker);
        return (PhotoAddSticker) top(main);
    }

    /** Shoots, and gives the saved photo's size and whether it is the scene as taken, then goes back. */
    private static String shot(MainActivity main, TakeAPhoto camera) throws Exception {
        Bitmap photo = BitmapFactory.decodeFile(shoot(main, camera).getArguments().getString("PHOTO_PATH"));
        int w = photo.getWidth();
        int h = photo.getHeight();
        boolean asTaken = near(photo, 3, 3) == Color.BLUE && near(photo, w - 4, h - 4) == Color.RED;
        main.onBackPressed();
        assertTrue(top(main) == camera);
        return w + "x" + h + (asTaken ? " as taken" : " changed");
    }

    /**
     * Each listener receives an event with x and y as given and z at 0.
     */
    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
    }

    /** The pure colour a JPEG pixel is closest to. */
    private static int near(Bitmap photo, int x, int y) {
        int pixel = photo.getPixel(x, y);
        int found = 0;
        int best = Integer.MAX_VALUE;
        for (int colour : new int[]{Color.RED, Color.BLUE, Color.BLACK}) {
            int d = Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                    + Math.abs(Color.blue(pixel) - Color.blue(colour));
            if (d < best) {
                best = d;
                found = colour;
            }
        }
        return found;
    }

    /** What the view draws (Robolectric's legacy canvas keeps the shapes). */
    private static ShadowCanvas drawn(View view) {
        // A fresh bitmap the view's size, so the view draws its whole area into a canvas the
        // shadow records.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, running the posted tasks that fall due in that
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
