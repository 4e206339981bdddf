/*
 * Shows one spherical 360 panorama read from a file in the app's files directory. The file name
 * comes from the INFO_THEME intent extra. A PanoramaGL manager owns the view; the activity passes
 * it lifecycle calls and touch events, and it sets up the panorama once during onCreate.
 */
package pt.aldalor.thesam.images360;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.panoramagl.PLIPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.loaders.PLJSONLoader;
import com.panoramagl.transitions.PLTransitionBlend;
import com.panoramagl.utils.PLUtils;

import java.io.File;

import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ImageDetail360 extends Activity {

    PLManager plManager;
    private String imageLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must set its layout and run onCreate before loadPanorama configures it.
        plManager = new PLManager(this);
        plManager.setContentView(R.layout.images360);
        plManager.onCreate();

        // Without extras, imageLink stays null, and an empty panorama is set.
        if (getIntent().getExtras() != null){
            imageLink = getIntent().getExtras().getString("INFO_THEME");
        }

        loadPanorama();
        Utils.navigationBar(this, this.getString(R.string.menu_imagens360));

    }

    private void loadPanorama() {
        try {

            // The manager stays locked while its settings change and is unlocked once the panorama
            // is in place.
            plManager.setLocked(true);//*** do anything with your panorama here. ****

            //creates a PLSpherical2Panorama
            PLIPanorama panorama = new PLSpherical2Panorama();

            if (imageLink != null) {

                try {
                    // A failure here is caught locally, so the remaining setup still runs and
                    // leaves a panorama with no image.
                    File file = new File(getFilesDir(), imageLink);
                    ((PLSpherical2Panorama)panorama).setImage(new PLImage(PLUtils.getBitmap(this, "file://" + file.getPath()), false));

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            // Resetting is allowed by a two-finger touch or by a shake above the given threshold.
            // Scrolling, inertia and the accelerometer are turned off, while sensor-driven
            // rotation is turned on.
            plManager.reset();
            plManager.startSensorialRotation();
            plManager.setResetEnabled(true);
            plManager.setNumberOfTouchesForReset(2);
            plManager.setShakeResetEnabled(true);
            plManager.setShakeThreshold(1300);
            plManager.setScrollingEnabled(false);
            plManager.setInertiaEnabled(false);

            plManager.setAccelerometerEnabled(false);
            plManager.setPanorama(panorama);
            plManager.setLocked(false);//*** END. ****
        } catch (Throwable ex) {
            //callback exception
            Toast.makeText(getApplicationContext(), "Error: " + ex, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed(){

        super.onBackPressed();
        // The fade replaces the default exit animation for the finished activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Behaves exactly like the back button, fade included.
     */
    public void goToMenu(View v){

        this.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        plManager.onResume();
    }

    @Override
    protected void onPause() {
        // The manager is paused before the activity, and in onDestroy it is destroyed before the
        // activity, reversing the order used in onResume.
        plManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        plManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the manager, which handles the two-finger reset.
        return plManager.onTouchEvent(event);
    }

    /**
     * Loads the panorama from the raw resource json_spherical through a JSON loader with a blend
     * transition. Any error is shown as a toast.
     */
    private void loadPanoramaFromJSON() {
        try {
            //creates a JSONLoader with a raw resource as json source
            PLILoader loader = new PLJSONLoader("res://raw/json_spherical");
            //performs JSONLoader load
            plManager.load(loader, true, new PLTransitionBlend(2.0f));
        } catch (Throwable ex) {
            //callback exception
            Toast.makeText(getApplicationContext(), "Error: " + ex, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
