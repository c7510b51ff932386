/*
 * A full-screen loading view that inflates its own layout and takes background and text colors
 * from the site theme when one exists. It runs the splash busy animation only while visible.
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
import h.a.site.Site;
import h.a.site.Theme;

public class FullScreenLoader extends LinearLayout {

    public final ImageView splashBusyBox;

    public FullScreenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        // applyTheme does the inflation, so it must run before splashBusyBox is looked up.
        applyTheme(context);
        splashBusyBox = (ImageView)findViewById(R.id.splashBusyBox);
    }


    public void applyTheme(Context context) {
        // Apply xml element layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each call inflates again and appends another copy of the layout to this view.
        inflater.inflate(R.layout.full_screen_loader, this, true);

        // Defer to theme for colors
        Theme theme = Site.getSiteTheme();

        // Without a site theme, the colors defined in the layout stay.
        if (theme != null) {
            // Set colors for background and text
            View fullscreenLoadingContainer = findViewById(R.id.fullScreenLoadingContainer);
            fullscreenLoadingContainer.setBackgroundColor(theme.backgroundColor);

            TextView splashTextView = (TextView)findViewById(R.id.splashTextView);
            splashTextView.setTextColor(theme.textColor);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The cast needs splashBusyBox to hold an AnimationDrawable; INVISIBLE and GONE both stop
        // it.
        if (visibility == View.VISIBLE) {
            ((AnimationDrawable)splashBusyBox.getDrawable()).start();
        } else {
            ((AnimationDrawable)splashBusyBox.getDrawable()).stop();
        }
    }
}
