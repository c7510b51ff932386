/*
 * A bottom bar that switches between a loading state, with an animated busy image, and an offline
 * state, with a refresh button and an offline message. The constructor inflates the
 * bottom_bar_loader layout into this view and looks up its three children. setIndicatorMode then
 * sets their visibility and text, and the attach and detach callbacks start or stop the busy
 * animation while it is visible.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;

public class BottomBarLoader extends LinearLayout {

    public enum IndicatorMode {Loading, Offline}

    /**
     * volatile, so a mode set on one thread is seen by getIndicatorMode on another; it stays null
     * until setIndicatorMode is first called.
     */
    public volatile IndicatorMode indicatorMode;

    public final ImageView busyBoxView;
    public final ImageView refreshButton;
    public final TextView loaderText;

    public BottomBarLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated views to this LinearLayout, which lets the
        // findViewById calls below find them.
        inflater.inflate(R.layout.bottom_bar_loader, this, true);

        busyBoxView = (ImageView)findViewById(R.id.busyBox);
        refreshButton = (ImageView)findViewById(R.id.bottomBarRefreshButton);
        loaderText = (TextView)findViewById(R.id.bottomBarLoaderText);
    }

    public IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    /**
     * When the View is attached to its window, start the busy animation if showing
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cast needs the busyBox image to be an AnimationDrawable; any other drawable throws
        // ClassCastException.
        if (busyBoxView.getVisibility() == View.VISIBLE) {
            ((AnimationDrawable)busyBoxView.getDrawable()).start();
        }
    }

    /**
     * When the View is detached from its window, stop the busy animation if showing
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (busyBoxView.getVisibility() == View.VISIBLE) {
            ((AnimationDrawable)busyBoxView.getDrawable()).stop();
        }
    }

    /**
     * A null mode makes the switch throw NullPointerException. The Offline case needs no break
     * because it is last.
     */
    public void setIndicatorMode(IndicatorMode mode) {
        indicatorMode = mode;

        switch (mode) {
            case Loading:
                busyBoxView.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                loaderText.setText(getContext().getString(R.string.common_updating));
                break;

            case Offline:
                busyBoxView.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                loaderText.setText(getContext().getString(R.string.showing_offline_content));
        }
    }

    public void setRefreshButtonListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

}
