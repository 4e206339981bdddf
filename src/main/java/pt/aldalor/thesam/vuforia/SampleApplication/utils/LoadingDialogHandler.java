/*
 * Shows or hides a loading view on the thread that owns this Handler, driven by messages whose
 * what field is SHOW_LOADING_DIALOG or HIDE_LOADING_DIALOG. The activity is held only weakly, so
 * queued messages do not keep it alive, and once it is gone they are dropped.
 */
package pt.aldalor.thesam.vuforia.SampleApplication.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Class LoadingDialogHandler
 *         handles the loading dialog display
 */
public final class LoadingDialogHandler extends Handler
{
    public static final int HIDE_LOADING_DIALOG = 0;
    public static final int SHOW_LOADING_DIALOG = 1;

    // Reference to the containing Activity:
    private final WeakReference<Activity> mActivity;

    /**
     * Must be assigned before either message arrives, or handleMessage fails with a
     * NullPointerException.
     */
    public View mLoadingDialogContainer;


    public LoadingDialogHandler(Activity activity)
    {
        mActivity = new WeakReference<>(activity);
    }
    

    public void handleMessage(Message msg)
    {
            Activity activity = mActivity.get();
            if (activity == null)
            {
                return;
            }
            
            if (msg.what == SHOW_LOADING_DIALOG)
            {
                mLoadingDialogContainer.setVisibility(View.VISIBLE);
            }
            else if (msg.what == HIDE_LOADING_DIALOG)
            {
                mLoadingDialogContainer.setVisibility(View.GONE);
            }
    }

}
