/*
 * An image view showing the busybox drawable, whose frame animation runs only while the view is
 * visible. Each constructor sets that drawable, and setVisibility starts or stops the animation to
 * match.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.R;

public class BusyBox extends AppCompatImageView {

    public BusyBox(Context context) {
        super(context);
        setImageResource(R.drawable.busybox);
    }

    public BusyBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.busybox);
    }

    public BusyBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.busybox);
    }

    // Start or stop the animation along with the visibility
    @Override
    public void setVisibility(int visibility) {

        super.setVisibility(visibility);

        // INVISIBLE and GONE both stop the animation. The cast needs the image to still be the
        // AnimationDrawable set in the constructors.
        if (visibility == View.VISIBLE) {
            ((AnimationDrawable)getDrawable()).start();
        } else {
            ((AnimationDrawable)getDrawable()).stop();
        }
    }
}
