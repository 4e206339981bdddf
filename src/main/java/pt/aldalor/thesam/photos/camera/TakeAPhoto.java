/*
 * Runs an in-app camera: it shows a live preview, focuses on a touched area, captures a photo,
 * switches between the front and back cameras, and processes each shot in a background task.
 * surfaceCreated opens the camera and starts the preview, onResume restarts it once a surface
 * holder exists, and onStop releases it. A capture decodes the JPEG bytes into a bitmap and
 * disables the buttons, then passes the bitmap to choosePhotoMode. That hands it either to a
 * sticker task that saves it and opens a sticker fragment, or to a watermark task that saves a
 * composite and bumps a counter. The orientation listener writes chooseOrientation and the static
 * backCamera flag records the lens; both are read when the bitmap is mirrored and rotated. If the
 * camera cannot be opened, the capture button launches the system camera instead, and its result
 * enters the same pipeline.
 */
package pt.aldalor.thesam.photos.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.photos.camera.utils.DrawingView;
import pt.aldalor.thesam.photos.camera.utils.ImageParameters;
import pt.aldalor.thesam.photos.camera.utils.SquareCameraPreview;
import pt.aldalor.thesam.photos.camera.utils.Utils;

/**
 * Registered as the preview surface's callback and as the preview view's listener; setButtonsState
 * removes that listener while a photo is being processed.
 */
public class TakeAPhoto extends Fragment implements SurfaceHolder.Callback
{
    /* PRIVATE ATTRIBUTES */

    private static boolean APPLY_STICKERS = true;

    /**
     * determineBestSize rejects picture sizes wider than this, as long as some 4:3 size fits under
     * it.
     */
    private static final int PICTURE_SIZE_MAX_WIDTH = 1200;
    /**
     * Same width cap, applied to the preview sizes.
     */
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1200;
    /**
     * Request code sent with the system camera intent and matched again in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Bundle key under which mImageParameters is saved and restored.
     */
    private static final String IMAGE_INFO = "image_info";
    /**
     * Passed to Utils.getOutputMediaFile when each task asks for a file to write.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Static, so every instance shares it; getCamera sets it from the lens facing, and both tasks
     * read it to decide whether to mirror the image.
     */
    private static boolean backCamera;
    /**
     * Stays 0 until the orientation listener sets 1, 2 or 3; rotateBitmap turns 1 into 90 degrees,
     * 2 into 0, and any other value, 0 included, into 180.
     */
    private int chooseOrientation = 0;
    /**
     * Null whenever no camera is held; getCamera opens it and switchCamera and onStop release it
     * and set it back to null.
     */
    private Camera mCamera;


    //      New photos count
    private TextView newPhotosNumLabel;
    /**
     * Counts photos saved by the watermark task since the gallery was last opened.
     */
    private int currentPhotosNum;

    /**
     * Capture runs only while this is true; it is set after startPreview succeeds and cleared in
     * stopCameraPreview.
     */
    private boolean mIsSafeToTakePhoto = false;
    /**
     * Holds a lens-facing constant that is also used as the camera id for Camera.open; persisted
     * under the "CAMERA" preference.
     */
    private int currentCameraId;

    /**
     * Shared preview and orientation data, survives recreation through the saved-instance bundle.
     */
    private ImageParameters mImageParameters;

    private SquareCameraPreview mPreviewView;
    private DrawingView drawingView;
    /**
     * Set only in surfaceCreated; until then restartPreview does nothing.
     */
    private SurfaceHolder mSurfaceHolder;
    private OrientationEventListener myOrientationEventListener; //Detect picture orientation


    //      UI
    private Button captureButton;
    private Button switchCamera;
    private ImageView gallery;
    private SharedPreferences preferences;


    /* Inherited Methods */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.take_a_photo, container, false);

        // Inicialização tem de ser diferente
        if (savedInstanceState == null)
        {
            // A fresh object on first creation; the layout listener below fills its preview size.
            mImageParameters = new ImageParameters();
        }
        else
        {
            // On recreation the parameters saved by onSaveInstanceState come back, so the layout
            // listener is skipped and the stored preview size is kept.
            mImageParameters = savedInstanceState.getParcelable(IMAGE_INFO);
        }

        preferences    = getActivity().getSharedPreferences("APP_PREFERENCES", getActivity().MODE_PRIVATE);
        // The last camera chosen with the switch button is reused; the back camera is the default
        // when nothing is stored.
        currentCameraId = preferences.getInt("CAMERA", Camera.CameraInfo.CAMERA_FACING_BACK); //Default camera = Back Camera
        drawingView    = (DrawingView) v.findViewById(R.id.drawing_view);
        mPreviewView   = (SquareCameraPreview) v.findViewById(R.id.camera_preview_view);

        // Once the surface exists, surfaceCreated opens the camera and starts the preview.
        mPreviewView.getHolder().addCallback(this);
        mPreviewView .setListener(this);
        mPreviewView .setDrawingView(drawingView);

        // Read once at creation; a configuration change recreates the view and records it again.
        mImageParameters.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        //      Photos count
        currentPhotosNum     = 0;
        newPhotosNumLabel    = (TextView) v.findViewById(R.id.new_photos_num);
        newPhotosNumLabel.setVisibility(View.GONE);


        if (savedInstanceState == null) // Record the preview size once laid out
        {
            // The view's width and height are 0 before layout, so the size is read in a
            // global-layout callback.
            ViewTreeObserver observer = mPreviewView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {

                    mImageParameters.mPreviewWidth = mPreviewView.getWidth();
                    mImageParameters.mPreviewHeight = mPreviewView.getHeight();


                        mImageParameters.mCoverHeight = mImageParameters.mCoverWidth = 0;


                    // Removed after its first call so later layouts do not overwrite the recorded
                    // size.
                    mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Toolbar
        bottomBar(v);

        // Starts the orientation sensor here; onDestroy disables it.
        setOrientation();
        return v;

    }


    /**
     * Turns a touched rectangle, in drawing-view pixels, into a focus and metering area and starts
     * an autofocus. It reads mCamera straight away, so a camera must be open.
     */
    public void touchFocus(final Rect tfocusRect) {
        Camera.Parameters parameters = mCamera.getParameters();
        // Cameras without auto focus leave the tap with no effect and capture stays enabled.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO) == true) {
            // Capture stays disabled while focusing. The focus result re-enables it, whether or not
            // the focus succeeded.
            captureButton.setEnabled(false);

            // Maps pixels to the camera area range of -1000 to 1000: with a view 1000 pixels wide,
            // left = 250 gives 250 * 2000 / 1000 - 1000 = -500.
            final Rect targetFocusRect = new Rect(
                    tfocusRect.left * 2000 / drawingView.getWidth() - 1000,
                    tfocusRect.top * 2000 / drawingView.getHeight() - 1000,
                    tfocusRect.right * 2000 / drawingView.getWidth() - 1000,
                    tfocusRect.bottom * 2000 / drawingView.getHeight() - 1000);

            final List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // Weight 1000 is the highest area weight the camera API accepts.
            Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters para = mCamera.getParameters();
            para.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            // Areas are set only when the camera reports it supports at least one; otherwise only
            // the focus mode changes.
            if (para.getMaxNumFocusAreas() > 0) {
                para.setFocusAreas(focusList);
            }

            if (para.getMaxNumMeteringAreas() > 0) {
                para.setMeteringAreas(focusList);
            }
            // A rejected parameter set is logged, and autoFocus below still runs with the camera's
            // previous parameters.
            try{
            mCamera.setParameters(para);
        }catch (Exception e){
            e.printStackTrace();
        }
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Runs for success and failure alike, so the capture button always comes back
                    // once focusing ends.
                    captureButton.setEnabled(true);
                    if (success) {
                        mCamera.cancelAutoFocus();
                    }
                }
            });

            // The drawing view gets the converted rectangle, not the touched one, and is then
            // redrawn.
            drawingView.setHaveTouch(true, targetFocusRect);
            drawingView.invalidate();
        }
    }



    /**
     * Buckets the device angle into three values. Tracing: 30 gives 1, 90 gives 3, 270 gives 2.
     * Angles from 136 to 224, exactly 315, and the -1 reported when the angle is unknown match no
     * branch and keep the previous value.
     */
    private void setOrientation()
    {
        myOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int iAngle)
            {

                // && binds tighter than ||, so this reads as 0 to 45, or above 315 up to 360.
                if (((iAngle >= 0) && (iAngle <= 45)) || (iAngle > 315)
                        && (iAngle <= 360))
                {
                    chooseOrientation = 1;
                }
                if ((iAngle > 45) && (iAngle <= 135))
                {
                    chooseOrientation = 3;
                }
                else if ((iAngle < 315) && (iAngle >= 225))
                {
                    chooseOrientation = 2;
                }


            }
        };
        // Without orientation support the listener stays off and chooseOrientation stays 0, which
        // rotateBitmap treats as 180 degrees.
        if (myOrientationEventListener.canDetectOrientation())
        {

            myOrientationEventListener.enable();

        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Lets onCreateView restore the preview geometry instead of measuring it again.
        outState.putParcelable(IMAGE_INFO, mImageParameters);
        super.onSaveInstanceState(outState);
    }


    /* My Methods */

    private void bottomBar(View v)
    {
        // Capture
        captureButton = (Button) v.findViewById(R.id.button_capture);
        captureButton.setEnabled(true);
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The preview is restarted before every capture attempt, even when capture is
                    // not allowed; failures are only logged.
                    mCamera.startPreview();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Taps while the preview is stopped or not yet started do nothing.
                if (mIsSafeToTakePhoto)
                {
                    Camera.ShutterCallback shutter = new Camera.ShutterCallback()
                    {
                        @Override
                        public void onShutter()
                        {
                            Log.d("FotoActivity", "onShutter'd");
                        }
                    };

                    // Only logs when the raw data arrives.
                    Camera.PictureCallback raw = new Camera.PictureCallback()
                    {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera)
                        {
                            Log.d("FotoActivity", "onPictureTaken - raw ");
                        }
                    };

                    // Passed in the JPEG slot of takePicture, so data holds the compressed image
                    // that Utils.convertToBitmap decodes.
                    Camera.PictureCallback postView = new Camera.PictureCallback()
                    {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera)
                        {
                            try
                            {
                                Log.e("Time", "postView" + System.currentTimeMillis());

                                // The buttons and the preview listener stay off until processing
                                // ends: through the delayed handler or task result in
                                // choosePhotoMode, the sticker task's error path, or the
                                // OutOfMemoryError branch below.
                                setButtonsState(false);

                                // Stop preview
                                mCamera.stopPreview();

                                // Convert to memory bitmap
                                Log.e("FotoActivity", "memory bitmap size " + data.length);
                                Bitmap bMap = Utils.convertToBitmap(data);

                                // Apply
                                choosePhotoMode(bMap);

                            }
                            catch (OutOfMemoryError e)
                            {
                                // When the image does not fit in memory, the buttons come back and
                                // the preview restarts, so the screen stays usable.
                                e.printStackTrace();
                                setButtonsState(true);
                                restartPreview();
                            }


                        }
                    };
                    try
                    {
                        // The shutter slot is null; failures such as a capture already in progress
                        // are only logged.
                        mCamera.takePicture(null, raw, postView);
                        Log.e("Time", "take picture " + System.currentTimeMillis());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Galery
        gallery = (ImageView) v.findViewById(R.id.button_gallery);
        // Resets the badge before switching to PhotosGallery; the cast needs the host activity to
        // be a MainActivity.
        gallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset photos new count
                currentPhotosNum = 0;
                newPhotosNumLabel.setVisibility(View.GONE);

                ((MainActivity) getActivity()).performTransaction(new PhotosGallery());
            }
        });

        // Switch camera
        switchCamera = (Button) v.findViewById(R.id.button_switch_camera);
        // With one camera the switch button is hidden and gets no listener.
        if (Camera.getNumberOfCameras() == 1)
        {
            switchCamera.setVisibility(View.GONE);
        }
        else
        {
            switchCamera.setVisibility(View.VISIBLE);
            switchCamera.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The held camera is stopped and released before another one is opened.
                    if (mCamera != null)
                    {
                        stopCameraPreview();
                        mCamera.release();
                        mCamera = null;
                    }

                    // swap the id of the camera to be used
                    if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    }
                    else
                    {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }


                    // Persisted so the next onCreateView opens the same camera.
                    preferences.edit().putInt("CAMERA", currentCameraId).apply();
                    getCamera(currentCameraId);
                    // Recomputes the display orientation and sizes for the new lens before
                    // starting its preview.
                    startCameraPreview();

                }

            });
        }
    }


    /**
     * Entry point for both the in-app capture and the system camera result.
     */
    private void choosePhotoMode(Bitmap photo)
    {
        // Sticker flow: the task shows a progress dialog, saves the image and opens the sticker
        // fragment; buttons come back only on error.
        if (APPLY_STICKERS)
        {
            new ApplySticker().execute(photo);
        }
        else
        {
            // Watermark flow: the task saves a composite and re-enables the UI when it finishes.
            new ApplyWatermark().execute(photo);

            // The handler posts to the calling thread's looper; after 1000 ms it restores the
            // buttons and the preview, even if the task is still running.
            final Handler localHandler = new Handler();
            localHandler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    setButtonsState(true);
                    restartPreview();

                }
            }, 1000);
        }
    }


    /**
     * Passing false detaches this fragment from the preview view and disables all three buttons;
     * true reattaches it and enables them.
     */
    private void setButtonsState(boolean state)
    {
        if(state)
            mPreviewView.setListener(this);
        else
            mPreviewView.setListener(null);

        captureButton.setEnabled(state);
        switchCamera.setEnabled(state);
        gallery.setEnabled(state);
    }


    /* Life Cycle */

    @Override
    public void onResume()
    {
        // On the first resume no surface exists yet, so restartPreview does nothing and
        // surfaceCreated starts the preview.
        super.onResume();
        Log.e("photo", "onresume");

        // Native or our camera
        try
        {
            restartPreview();
            setButtonsState(true);
        }
        catch (Exception e)
        {
            // If restarting throws, the capture button switches to the system camera.
            callNativeCamera();
        }
    }


    @Override
    public void onStop()
    {
        Log.e("photo", "onstop");
        // Buttons are re-enabled so a fragment stopped in the middle of processing comes back
        // usable.
        setButtonsState(true);
        if (mCamera != null)
        {
            // The camera is released and nulled, so the next resume or surface creation opens it
            // again.
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onStop();
    }


    @Override
    public void onDestroy()
    {
        // Stops the sensor callbacks started in setOrientation.
        if (myOrientationEventListener != null)
            myOrientationEventListener.disable();
        super.onDestroy();
    }


    /* Camera Methods */

    private void restartPreview()
    {
        // Needs a surface holder; before surfaceCreated this call has no effect.
        if (mSurfaceHolder != null)
        {
            startCameraPreview();
        }
    }


    /**
     * Opens the camera, records whether it faces back, hands it to the preview view and sizes the
     * drawing overlay to the preview's current size, centred. On any failure mCamera stays null
     * and capture falls back to the system camera.
     */
    private void getCamera(int cameraId)
    {
        try
        {
            mCamera = Camera.open(cameraId);

            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            // Any lens that is not front-facing counts as back, so its images are not mirrored.
            backCamera = info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT;
            mPreviewView.setCamera(mCamera);
            android.widget.FrameLayout.LayoutParams layoutParamsDrawing
                    = new FrameLayout.LayoutParams(mPreviewView.getWidth(), mPreviewView.getHeight());

            Log.e("CAMERA", "SIZE " + mPreviewView.getWidth() + "x" + mPreviewView.getHeight());
            layoutParamsDrawing.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL; //CENTRO

            drawingView.setLayoutParams(layoutParamsDrawing);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            callNativeCamera();
        }
    }


    /**
     * Order: orientation, then opening if needed, then sizes, then display surface, preview start,
     * and finally the capture flag. Every failure is logged here, and in that case the flag is
     * left unchanged.
     */
    private void startCameraPreview()
    {
        try
        {
            // Runs before the open below, so it applies the orientation only to a camera that is
            // already open.
            determineDisplayOrientation();//Método que trata da orientação da Preview
            if (mCamera == null)
            {
                getCamera(currentCameraId);
            }
            setupCamera();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            // Set only after startPreview returns without throwing.
            setSafeToTakePhoto(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Fetches fresh parameters on every call and writes back the chosen preview and picture sizes.
     */
    private void setupCamera()
    {
        // Never keep a global parameters
        Camera.Parameters parameters = mCamera.getParameters();

        Camera.Size bestPreviewSize = determineBestPreviewSize(parameters);
        Camera.Size bestPictureSize = determineBestPictureSize(parameters);

        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

        mCamera.setParameters(parameters);
    }


    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters)
    {
        return determineBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH);
    }


    private Camera.Size determineBestPictureSize(Camera.Parameters parameters)
    {
        return determineBestSize(parameters.getSupportedPictureSizes(), PICTURE_SIZE_MAX_WIDTH);
    }


    /**
     * Picks the widest 4:3 size not wider than widthThreshold. With 1280x960, 1024x768 and 640x480
     * and a cap of 1200: 1280 is too wide, 1024 is taken, and 640 is not wider, so 1024x768 wins.
     */
    private Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold)
    {
        Camera.Size bestSize = null;
        Camera.Size size;
        int numOfSizes = sizes.size();
        boolean rightRatio;
        boolean higher;

        for (int i = 0; i < numOfSizes; i++)
        {
            size = sizes.get(i);

            // Pick the widest 4:3 size that is not wider than the threshold
            rightRatio = ((size.width / 4) == (size.height / 3));
            higher = ((bestSize == null || size.width > bestSize.width));

            if (rightRatio && higher && size.width <= widthThreshold)
            {
                bestSize = size;
            }
        }

        // If no 4:3 size fits the threshold, the last supported size is used. An empty list throws
        // here, and startCameraPreview catches and logs that.
        if (bestSize == null)
        {
            return sizes.get(sizes.size() - 1);
        }

        return bestSize;
    }


    /**
     * Computes the preview rotation from the lens mounting angle and the screen rotation, stores
     * it with the raw screen degrees, and applies it when a camera is open.
     */
    private void determineDisplayOrientation()
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        int displayOrientation;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // compensate the mirror
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            // Front lens, mounted at 270 with the screen at 90: (270 + 90) % 360 = 0, then (360 -
            // 0) % 360 = 0.
            displayOrientation = (360 - displayOrientation) % 360;
        }
        else
        { // back-facing
            // Back lens, mounted at 90 with the screen at 0: (90 - 0 + 360) % 360 = 90; adding 360
            // keeps the result non-negative.
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        mImageParameters.mDisplayOrientation = displayOrientation;
        mImageParameters.mLayoutOrientation = degrees;

        if (mCamera != null)
        {
            mCamera.setDisplayOrientation(mImageParameters.mDisplayOrientation);

        }

    }


    /**
     * Clears the capture flag before stopping; needs a non-null mCamera, and each caller checks
     * that first.
     */
    private void stopCameraPreview()
    {
        setSafeToTakePhoto(false);
        mCamera.stopPreview();
        mPreviewView.setCamera(null);
    }


    private void setSafeToTakePhoto(final boolean isSafeToTakePhoto)
    {
        mIsSafeToTakePhoto = isSafeToTakePhoto;
    }


    private Bitmap rotateBitmap(Bitmap bMap)
    {
        Bitmap bMapRotate;
        Matrix matrix = new Matrix();
        int orientation;

        Log.e("Time", "Rotate init" + System.currentTimeMillis());

        // 1 (near 0 degrees) rotates 90, 2 (near 270 degrees) keeps 0, and any other value rotates
        // 180.
        if (chooseOrientation == 1)
            orientation = 90;
        else if (chooseOrientation == 2)
            orientation = 0;
        else
            orientation = 180;

        if (orientation != 0)
        {
            matrix.postRotate(orientation);
            bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
        }
        else
        {
            // With no rotation the bitmap is run through createScaledBitmap at its own size.
            bMapRotate = Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), true);
        }

        return bMapRotate;
    }


    private Bitmap flipHorizontal(Bitmap bMap)
    {
        Log.e("Time", "Flip init" + System.currentTimeMillis());

        // Draws into a new ARGB_8888 bitmap of the same size.
        Bitmap flipped = Bitmap.createBitmap(bMap.getWidth(), bMap.getHeight(), Bitmap.Config.ARGB_8888);

        Matrix flipHorizontalMatrix = new Matrix();
        // Scaling x by -1 mirrors around x = 0, and translating by the width shifts the image back
        // into view: with width 800, pixel 100 goes to -100 and then to 700.
        flipHorizontalMatrix.setScale(-1, 1);
        flipHorizontalMatrix.postTranslate(bMap.getWidth(), 0);

        Canvas canvas = new Canvas(flipped);
        canvas.drawBitmap(bMap, flipHorizontalMatrix, null);

        return flipped;
    }


    /**
     * Replaces the capture listener, so every later tap opens the system camera; the photo comes
     * back through onActivityResult.
     */
    private void callNativeCamera()
    {
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);

            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No output location is given with the intent, so the photo arrives as the small bitmap in
        // the "data" extra.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            // Native camera
            if (requestCode == CAMERA_REQUEST)
            {
                Bitmap photo = (Bitmap) data.getExtras().get("data");

                // Apply
                choosePhotoMode(photo);
            }
        }
        else
        {
            // Only failed or empty results go to super; an OK result with another request code is
            // dropped.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /* Private Classes */

    private class ApplySticker extends AsyncTask<Bitmap, Void, String>
    {
        //      UI progress
        private ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Non-cancelable and indeterminate; dismissed on success after the fragment switch, or
            // in gotError.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
            // Called after show, so the wait layout replaces the content the dialog builds when
            // first shown.
            progress.setContentView(R.layout.wait);
        }


        @Override
        protected String doInBackground(Bitmap... params)
        {
            // Stays null on any failure, and onPostExecute treats null as an error.
            String path = null;
            Bitmap photo = null;
            Bitmap bMap = params[0];
            Log.e("Time", "Apply Sticker " + System.currentTimeMillis());


            try
            {
                File pictureFile = Utils.getOutputMediaFile(MEDIA_TYPE_IMAGE, getActivity());
                if (pictureFile != null)
                {
                    // Front-lens images are mirrored before they are rotated.
                    if (!backCamera)
                    {
                        bMap = flipHorizontal(bMap);
                    }
                    Log.e("Time", "Flip end " + System.currentTimeMillis());
                    photo = rotateBitmap(bMap);

                    // Writes a JPEG at quality 100; the path is set only when compress reports
                    // success.
                    if (photo.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(pictureFile)))
                    {
                        Log.e("FotoActivity", "onPictureTaken - wrote bytes: " + pictureFile.getAbsolutePath());
                        path = pictureFile.getPath();

                    }
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                e.printStackTrace();
            }
            return path;
        }


        @Override
        protected void onPostExecute(String path)
        {
            super.onPostExecute(path);
            // Results that arrive after the fragment has been detached are ignored.
            if (isAdded()) //check if the fragment is still attached to the activity
            {
                if (path == null)
                {
                    gotError();
                }
                else
                {
                    // Carregar o fragmento para adicionar os stickers

                    try
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("PHOTO_PATH", path);

                        // The sticker fragment receives the saved file's path under "PHOTO_PATH".
                        PhotoAddSticker addSticker = new PhotoAddSticker();
                        addSticker.setArguments(bundle);

                        ((MainActivity) getActivity()).performTransaction(addSticker);
                        progress.dismiss();
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        gotError();
                    }
                }

            }
        }


        /**
         * Shows the error, then brings back the buttons and the preview that were disabled when
         * the photo was captured.
         */
        private void gotError()
        {
            progress.dismiss();
            Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
            setButtonsState(true);
            restartPreview();
        }
    }


    /**
     * Asyntask - Apply a watermark to the image in background
     */
    private class ApplyWatermark extends AsyncTask<Bitmap, Void, String>
    {
        @Override
        protected String doInBackground(Bitmap... params)
        {
            String path = null;
            Bitmap combined = null;
            Bitmap photo = null;
            Bitmap bMap = params[0];

            try
            {
                File pictureFile = Utils.getOutputMediaFile(MEDIA_TYPE_IMAGE, getActivity());
                if (pictureFile != null)
                {
                    // flip the photo if front camera
                    if (!backCamera)
                    {
                        bMap = flipHorizontal(bMap);
                    }

                    // rotate
                    photo = rotateBitmap(bMap);
                    int width = photo.getWidth();
                    int height = photo.getHeight();

                    // create a world
                    combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas comboImage = new Canvas(combined);

                    // add photo
                    comboImage.drawBitmap(photo, 0f, 0f, null);

                    // add watermark picasso
                    Bitmap watermark = Picasso.with(getActivity()).load(R.drawable.watermark).resize(photo.getWidth(),photo.getHeight()).centerInside().get();
                    // Aligned to the bottom-left: a 1200x900 photo with a watermark scaled to
                    // 1200x300 puts it at y = 900 - 300 = 600.
                    comboImage.drawBitmap(watermark, 0f, (photo.getHeight())- watermark.getHeight(), null);

                    // final world
                    if (combined.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(pictureFile)))
                    {
                        Log.e("FotoActivity", "onPictureTaken - wrote bytes: " + pictureFile.getAbsolutePath());
                        path = pictureFile.getPath();
                    }
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both intermediate bitmaps are recycled whether or not writing succeeded; only
                // the path leaves the task.
                if (photo != null)
                {
                    photo.recycle();
                }
                if (combined != null)
                {
                    combined.recycle();
                }
            }

            return path;
        }


        @Override
        protected void onPostExecute(String path)
        {
            super.onPostExecute(path);

            if (isAdded()) //check if the fragment is still attached to the activity
            {
                if (path == null)
                {
                    Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only a successful save bumps the badge.
                    increasePhotosNumber();
                }

                // The UI is restored for both success and error.
                setButtonsState(true);
                restartPreview();
            }
        }


        /**
         * Opens PhotoPreview with the path under the key "PICTURE PATH" through MainActivity.
         */
        private void goToPreview(String path)
        {
            Bundle bundle = new Bundle();
            bundle.putString("PICTURE PATH", path);

            PhotoPreview photoPreview = new PhotoPreview();
            photoPreview.setArguments(bundle);

            ((MainActivity) getActivity()).performTransaction(photoPreview);
        }
    }


    /**
     * Update on the view labels with the new photos taken number
     */
    private void increasePhotosNumber()
    {
        // Shows the exact count up to 10; at 11, for example, the badge reads "10+".
        currentPhotosNum++;
        String text = "" + currentPhotosNum;
        if (currentPhotosNum > 10)
        {
            text = "10+";
        }
        newPhotosNumLabel.setText(text);
        newPhotosNumLabel.setVisibility(View.VISIBLE);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // Stored before starting, so startCameraPreview and later calls to restartPreview have a
        // surface to draw on.
        mSurfaceHolder = surfaceHolder;
        Log.e("photo", "surfaceCreated");
        if (mCamera == null)
        {
            getCamera(currentCameraId);
        }
        startCameraPreview();
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {

    }


}
