package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.browser.ScrollPosition;
import app.state.scroll.ScrollChangedListener;

/**
 * Binding of the web fragments' layouts, written by hand in place of what the data-binding
 * compiler would generate for a layout with one variable, scrollPosition (a ScrollPosition, BR id
 * 5, set by BaseWebFragment). Binding it moves the layout's scrolling view (its web view) to the
 * stored position, and while that view is attached a ScrollChangedListener keeps the stored
 * position up to date.
 */
public class ScrollPositionBinding extends ViewDataBinding {
    /**
     * BR id of the scrollPosition variable.
     */
    public static final int BR_SCROLL_POSITION = 5;

    /**
     * The view that scrolls, or null when the layout lacks it.
     */
    @Nullable
    public final View scrollingView;

    @Nullable
    private ScrollPosition scrollPosition;

    @Nullable
    private ScrollChangedListener scrollChangedListener;

    /**
     * Bit 0: scrollPosition changed; bit 1: everything.
     */
    private long dirtyFlags = -1L;

    public ScrollPositionBinding(@Nullable Object bindingComponent, @NonNull View root, int scrollingViewId) {
        // The 0 is the number of observable local fields; onFieldChange has none to handle.
        super(bindingComponent, root, 0);
        // When the layout has no view with this id, the field is null and every later binding does
        // nothing.
        scrollingView = root.findViewById(scrollingViewId);
        if (scrollingView != null) {
            // The tree observer of a view belongs to its window: the listener is registered while
            // the view is attached, so a destroyed fragment view no longer writes the position.
            scrollingView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (scrollChangedListener != null) {
                        v.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (scrollChangedListener != null) {
                        v.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                    }
                }
            });
        }
        // Tags the root view with this binding, so a binding lookup from the root finds it.
        setRootTag(root);
        // Sets bit 1, so the first executeBindings runs even before any position is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed: bit 1 already covers bit 0's work, because
            // executeBindings treats both alike.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id returns false, telling the caller that this layout has no such variable.
        if (variableId == BR_SCROLL_POSITION) {
            setScrollPosition((ScrollPosition) variable);
            return true;
        }
        return false;
    }

    public void setScrollPosition(@Nullable ScrollPosition scrollPosition) {
        this.scrollPosition = scrollPosition;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR_SCROLL_POSITION);
        // Schedules executeBindings for later rather than running it now. Several sets before that
        // pass give one restore.
        super.requestRebind();
    }

    @Nullable
    public ScrollPosition getScrollPosition() {
        return scrollPosition;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // no observable fields
        return false;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            flags = dirtyFlags;
            // The flags are read and cleared under the lock. A set that lands during this pass
            // marks the binding dirty again, so it is not lost.
            dirtyFlags = 0;
        }
        ScrollPosition position = scrollPosition;
        // With no scrolling view nothing can be moved, but the flags are still cleared.
        if ((flags & 0x3L) == 0 || scrollingView == null) {
            return;
        }
        boolean attached = scrollingView.isAttachedToWindow();
        // The old listener is removed first, so at most one listener writes a position. If the
        // view is detached, the attach-state listener has already removed it.
        if (scrollChangedListener != null) {
            if (attached) {
                scrollingView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            }
            scrollChangedListener = null;
        }
        // A null position leaves the view where it is and no longer tracked.
        if (position != null) {
            // restore the stored position, then follow the view's scrolling
            scrollingView.scrollTo(scrollingView.getScrollX(), position.getScrollY());
            scrollChangedListener = new ScrollChangedListener(position, scrollingView);
            // When the view is not attached, onViewAttachedToWindow registers this listener later.
            if (attached) {
                scrollingView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            }
        }
    }
}
