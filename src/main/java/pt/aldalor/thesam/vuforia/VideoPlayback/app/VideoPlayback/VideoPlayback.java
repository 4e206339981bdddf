/*
 * onCreate shows the loading indicator and starts InitVuforiaTask, which repeats Vuforia.init off
 * the main thread until it reaches 100. On success onPostExecute calls startAR, which loads and
 * activates the data set, marks the activity started and calls resumeAR. From then on onResume and
 * onPause start and stop the camera, the tracker and the frame loop. The frame Runnable polls the
 * tracker every 33 ms on the main thread and starts, switches or pauses the single MediaPlayer.
 * onDestroy cancels the task and releases the tracker, the engine and the player.
 */
package pt.aldalor.thesam.vuforia.VideoPlayback.app.VideoPlayback;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;

import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.io.IOException;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.vuforia.SampleApplication.utils.LoadingDialogHandler;
import pt.aldalor.thesam.vuforia.VideoPlayback.ui.SampleAppMenu.SampleAppMenuInterface;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * AR video: the camera looks for the image targets of the data set DATA_SET; while one is in view
 * its video (asset VideoPlayback/<target>.mp4) plays, and it pauses when the target is lost. The
 * engine starts in the background behind the loading indicator. The menu turns the flash and the
 * continuous autofocus on and off.
 */
public class VideoPlayback extends Activity implements SampleAppMenuInterface {
    private static final String DATA_SET = "VideoPlayback.xml";
    private static final int CMD_FLASH = 1;
    private static final int CMD_AUTOFOCUS = 2;
    /**
     * About 30 polls a second.
     */
    private static final long FRAME_TIME = 33; // ms

    private final LoadingDialogHandler loadingDialogHandler = new LoadingDialogHandler(this);
    /**
     * Created along with the activity on the main thread, so frame and every player call run on
     * that thread.
     */
    private final Handler frameHandler = new Handler();
    private InitVuforiaTask initTask;
    private ObjectTracker tracker;
    private DataSet dataSet;
    /**
     * Set only when startAR succeeds; before that tracker and dataSet may be null, so the
     * lifecycle methods touch them only when this is true.
     */
    private boolean started;
    private boolean flash;
    /**
     * Flash and autofocus remember the menu choices so resumeAR can apply them again to a camera
     * it has just reopened.
     */
    private boolean autofocus = true;

    private SurfaceView videoSurface;
    private MediaPlayer player;
    /**
     * Target whose video the player holds, or was last tried, compared on every frame to spot a
     * switch.
     */
    private String playingTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_playback);
        videoSurface = (SurfaceView) findViewById(R.id.video_surface);

        // The handler needs its container before the show message is handled.
        loadingDialogHandler.mLoadingDialogContainer = findViewById(R.id.loading_indicator);
        loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);

        // Must come before the first Vuforia.init call in the task.
        Vuforia.setInitParameters(this, Vuforia.GL_20, getString(R.string.vuforia_license_key));
        initTask = new InitVuforiaTask();
        initTask.execute();
    }

    private class InitVuforiaTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            int progress;
            do {
                progress = Vuforia.init();
            } while (!isCancelled() && progress >= 0 && progress < 100);
            return progress == 100;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // startAR runs only if init finished; either failure leads to the error dialog once
            // the indicator is hidden.
            boolean running = done && startAR();
            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.HIDE_LOADING_DIALOG);
            if (!running)
                Utils.showDialog(VideoPlayback.this, getString(R.string.error_message), Utils.FINSIH_WITH_OK);
        }
    }

    private boolean startAR() {
        // initTracker gives null when the object tracker cannot be created, which ends startup as
        // a failure.
        tracker = TrackerManager.getInstance().initTracker(ObjectTracker.getClassType());
        if (tracker == null)
            return false;

        dataSet = tracker.createDataSet();
        // The data set comes from the app's resources and must be active before the tracker can
        // report its targets.
        if (!dataSet.load(DATA_SET, DataSet.STORAGE_TYPE.STORAGE_APPRESOURCE) || !tracker.activateDataSet(dataSet)) {
            Timber.e("VideoPlayback: data set " + DATA_SET + " not loaded");
            return false;
        }

        // Set before resumeAR, so the next onPause stops what resumeAR starts.
        started = true;
        resumeAR();
        return true;
    }

    private void resumeAR() {
        Vuforia.onResume();
        CameraDevice camera = CameraDevice.getInstance();
        // Flash and focus are applied only when the camera opened and started; the tracker and the
        // frame loop start either way.
        if (camera.init(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT) && camera.start()) {
            camera.setFlashTorchMode(flash);
            camera.setFocusMode(autofocus ? CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO
                    : CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
        }
        tracker.start();
        // Starts the polling; frame reposts itself until pauseAR removes it.
        frameHandler.post(frame);
    }

    private void pauseAR() {
        // Removed first, so no frame reads the state of a stopped tracker.
        frameHandler.removeCallbacks(frame);
        tracker.stop();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
        Vuforia.onPause();
        // The video pauses with the activity; after resuming, frame restarts it if the same target
        // is still in view.
        if (player != null && player.isPlaying())
            player.pause();
    }

    /**
     * Each frame: the first target found plays its video; none found pauses it.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // begin and end bracket the state read for this frame.
            State state = Renderer.getInstance().begin();
            // Only the first result counts when several targets are tracked at once.
            String found = state.getNumTrackableResults() > 0
                    ? state.getTrackableResult(0).getTrackable().getName() : null;
            Renderer.getInstance().end();

            if (found == null) {
                if (player != null && player.isPlaying())
                    player.pause();
            } else if (!found.equals(playingTarget)) {
                play(found);
            } else if (player != null && !player.isPlaying()) {
                player.start();
            }
            // Reposts after every frame, found or not; only pauseAR stops the loop.
            frameHandler.postDelayed(this, FRAME_TIME);
        }
    };

    private void play(String target) {
        releasePlayer();
        // Set first, so a missing video is not tried again on every frame.
        playingTarget = target;
        try {
            // A target named poster, for example, plays the asset VideoPlayback/poster.mp4.
            AssetFileDescriptor afd = getAssets().openFd("VideoPlayback/" + target + ".mp4");
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player holds the descriptor once setDataSource returns, so the asset handle can
            // be closed.
            afd.close();
            player.setDisplay(videoSurface.getHolder());
            // prepare is synchronous, so start can follow at once.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Timber.e("VideoPlayback: video of " + target + ": " + e);
            // After a failure player is null, which the null checks in frame and pauseAR skip, and
            // playingTarget still names the target, so it is not tried again until another target
            // shows.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Null marks that there is no player, for frame, pauseAR and the next play.
            player = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setActivityStatus(true);
        if (started)
            resumeAR();
    }

    @Override
    protected void onPause() {
        App.setActivityStatus(false);
        // The engine and camera stop before super.onPause.
        if (started)
            pauseAR();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so startAR never runs
        // on a destroyed activity.
        initTask.cancel(true);
        if (started) {
            // Teardown reverses startAR: deactivate the data set, destroy it, then deinit the
            // tracker.
            tracker.deactivateDataSet(dataSet);
            tracker.destroyDataSet(dataSet);
            TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
        }
        Vuforia.deinit();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, CMD_FLASH, Menu.NONE, "Flash");
        menu.add(Menu.NONE, CMD_AUTOFOCUS, Menu.NONE, "Autofoco");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids, or a change the camera refused, go on to the default handling.
        return menuProcess(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * True when the camera took the change.
     */
    @Override
    public boolean menuProcess(int command) {
        boolean result = false;
        switch (command) {
            case CMD_FLASH:
                // The flag flips only if the camera accepts: with flash off this asks for the
                // torch on and, on success, sets flash to true.
                result = CameraDevice.getInstance().setFlashTorchMode(!flash);
                if (result)
                    flash = !flash;
                break;
            case CMD_AUTOFOCUS:
                // Asks for the mode opposite to the current one: continuous autofocus when it is
                // off, normal focus when it is on.
                result = CameraDevice.getInstance().setFocusMode(!autofocus
                        ? CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO : CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
                if (result)
                    autofocus = !autofocus;
                break;
            default:
                break;
        }
        return result;
    }
}
