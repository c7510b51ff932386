/*
 * Extends ModuleChromeClient to show fullscreen video inside the activity's custom view container.
 * Showing a custom view adds it to the container returned by showCustomView, sized to fill the
 * container. Completion, error and hide each run the base cleanup first and then ask the activity
 * to hide the container.
 */
package app.webview;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import welbemex.kurogo.activity.ModuleActivity;

public class VideoChromeClient extends ModuleChromeClient {

    public static final String TAG = VideoChromeClient.class.getSimpleName();

    public VideoChromeClient(ModuleActivity activity) {
        super(activity);
    }

    public void releaseFullscreen() {
        if (super.activityRef == null || super.activityRef.get() == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        // Completion and error both end up here.
        super.activityRef.get().hideCustomView();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        releaseFullscreen();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The base returns false, so MediaPlayer also calls onCompletion, and hideCustomView can
        // run twice for one error.
        boolean ret = super.onError(mp, what, extra);
        releaseFullscreen();
        return ret;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        if (super.activityRef == null || super.activityRef.get() == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        super.activityRef.get().hideCustomView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The base runs first, so the callback is stored and the action bar is hidden before the
        // view is added.
        super.onShowCustomView(view, callback);
        if (super.activityRef == null || super.activityRef.get() == null) {
            return;
        }
        super.activityRef.get().showCustomView().addView(view,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
