package app.valrolin;

import app.browser.BaseWebFragment;
import app.navigation.PageNavigator;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Loads a PageLoadTask's URL on the UI thread. A reload opens it as a page of its own through
 * PageNavigator; otherwise the WebView of the page shown now loads it, so that page's client sees
 * the load.
 */
public final class PageLoadRunnable implements Runnable {
    public final ModuleActivity.PageLoadTask task;
    public final ModuleActivity activity;

    public PageLoadRunnable(ModuleActivity.PageLoadTask task, ModuleActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        BaseWebFragment fragment = activity.getContentFragment();
        // Without a page to load into, the URL is opened as a page even when no reload was asked.
        if (!task.reload && fragment != null && fragment.webView != null) {
            fragment.webView.loadUrl(task.url);
        } else {
            PageNavigator.loadUrlString(activity, task.url);
        }
    }
}
