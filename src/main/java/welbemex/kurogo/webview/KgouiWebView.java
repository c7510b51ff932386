/*
 * A WebView that keeps a handle to its client, can install a JavaScript value bridge and hide the
 * page's address bar once, and works with a parent SwipeRefreshLayout. When the parent is linked
 * through setParentSwipeRefreshLayout and its tag is Boolean true, a vertically clamped
 * over-scroll re-enables the parent and lifting a finger disables it again. Pull-to-refresh is
 * therefore possible only after the page has hit a vertical scroll edge.
 */
package welbemex.kurogo.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.ValueBridge;

import java.lang.ref.WeakReference;

public class KgouiWebView extends WebView {
    public static final String TAG = KgouiWebView.class.getSimpleName();

    /**
     * Static, so it applies to every instance at once.
     */
    public static boolean hideAddressBarEnabled = false;

    /**
     * WebView.getWebViewClient exists only from API 26; this field, filled by setWebViewClient,
     * lets the override below answer on older versions.
     */
    public WebViewClient webViewClient;

    public ValueBridge queryInterface;
    public boolean addressBarHidden = false;

    /**
     * Held weakly so this view does not keep the parent layout alive; get() returns null once it
     * has been collected.
     */
    public WeakReference<SwipeRefreshLayout> parentSwipeRefresh;

    public KgouiWebView(Context context) {
        super(context);
        initialize();
    }

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public KgouiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(21)
    public KgouiWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Creates the JavaScript bridge object on first use, so JS can pass values back to the view.
     */
    public void setupQueryInterface() {
        if (queryInterface == null) {
            // Page scripts reach the bridge as window.customQuery, and it becomes visible to
            // JavaScript only after the next page load.
            queryInterface = new ValueBridge(this, "customQuery");
            addJavascriptInterface(queryInterface, "customQuery");
        }
    }

    /**
     * Hides the address bar of the page once, if enabled
     */
    public void hideAddressBarIfNeeded() {
        // addressBarHidden is set before the script runs, so the script runs at most once per view
        // even if it fails.
        if (hideAddressBarEnabled && !addressBarHidden) {
            addressBarHidden = true;
            // The null callback discards the script's result.
            evaluateJavascript("kurogo.getPageObject().hideAddressBarIfNeeded();", null);
        }
    }

    public final void initialize() {

        setFocusable(true);

        this.setAccessibilityDelegate(new View.AccessibilityDelegate());

    }

    @Override
    public WebViewClient getWebViewClient() {
        return this.webViewClient;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        if (parentSwipeRefresh == null) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            return;
        }

        // make sure our parent is still in memory
        SwipeRefreshLayout parentLayout = parentSwipeRefresh.get();
        if (parentLayout == null) {
            Log.w(TAG, "pull layout reference is null");
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            return;
        }

        // clampedY is true when the scroll hit the top or bottom edge. The tag must be a Boolean,
        // or the cast throws ClassCastException.
        if (parentSwipeRefresh != null && parentLayout.getTag() != null && ((Boolean)parentLayout.getTag()) == true) {
            if (clampedY) {
                parentLayout.setEnabled(true);
            }
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Disables the parent refresh layout when a touch ends, so that both refresh and web
     * scrolling work.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (parentSwipeRefresh == null ) {
            return super.onTouchEvent(ev);
        }

        SwipeRefreshLayout parentLayout = parentSwipeRefresh.get();
        if (parentLayout == null) {
            Log.w(TAG, "pull layout reference is null");
            return super.onTouchEvent(ev);
        }

        final int action = ev.getActionMasked();


        if (parentSwipeRefresh != null && parentLayout.getTag() != null && ((Boolean)parentLayout.getTag()) == true) {

            // Only ACTION_UP disables the parent; ACTION_CANCEL leaves it as it was.
            if (action == MotionEvent.ACTION_UP) {
                parentLayout.setEnabled(false);
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setParentSwipeRefreshLayout(SwipeRefreshLayout parentSwipeRefresh) {
        // Each call replaces the previous reference. Passing null makes get() return null, so both
        // touch handlers fall back to default behavior.
        this.parentSwipeRefresh = new WeakReference<SwipeRefreshLayout>(parentSwipeRefresh);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);

        this.webViewClient = client;
    }
}
