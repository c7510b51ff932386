/*
 * Fetches a page for a BaseWebFragment on a background thread and hands the result back to it. The
 * constructor marks the fragment as loading and records whether this is a back navigation.
 * doInBackground chooses a cached or network fetch, adds a Referer header when the referer differs
 * from the URL, and returns the parts read by PageNavigator. onPostExecute clears loading, loads
 * those parts into the fragment or calls ErrorHandler on null, and hides the bottom loader.
 * Redirects are passed to UrlRouter. The fragment is held weakly, so a destroyed fragment ends the
 * task.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.auth.HttpClient;
import app.error.ErrorHandler;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.PageNavigator;
import app.navigation.UrlRouter;
import app.page.PageOptions;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Response;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

public class ReloadTask extends AsyncTask<Object, Void, String[]> {
    public static final String TAG = ReloadTask.class.getSimpleName();

    /**
     * When true, the network fetch goes ahead even while the ModuleActivity reports that it is
     * loading. The cached path never checks this flag.
     */
    public boolean allowWhileLoading;
    public final WeakReference<BaseWebFragment> fragmentRef;
    public final String referer;
    public String url;
    public boolean useCache;
    /**
     * Setting loading at construction, before execute, makes WebViewFragment.loadRequest drop
     * further requests until onPostExecute clears the flag. useCache takes the value of the static
     * navigatingBack at this moment.
     */
    public ReloadTask(BaseWebFragment inFragment, String referer, String url) {
        super();
        fragmentRef = new WeakReference<>(inFragment);
        this.referer = referer;
        this.url = url;
        inFragment.loading = true;
        useCache = UrlRouter.navigatingBack;
    }

    @Override
    public void onPostExecute(String[] result) {
        super.onPostExecute(result);
        BaseWebFragment fragment = fragmentRef.get();
        AppCompatActivity activity = null;
        // loading is cleared only when the fragment and an AppCompat activity are still present.
        if (fragment != null && fragment.getActivity() instanceof AppCompatActivity) {
            fragment.loading = false;
            activity = (AppCompatActivity) fragment.getActivity();
        }

        if (activity == null || activity.isFinishing() || this.isCancelled()) {
            Log.w(TAG, "reload task has no context");
            return;
        }
        // A null result from an unsuccessful fetch goes to ErrorHandler. Paths that cancel the
        // task never get here, because AsyncTask calls onCancelled instead of onPostExecute after
        // cancel.
        if(result == null) {
            ErrorHandler.handle(activity);
        } else {
            PageNavigator.loadFragmentData(fragment, result);
            // Page options taken from this.url are applied only to a WebViewFragment that has a
            // refresh layout.
            if(fragment.refreshLayout != null) {
                if(fragment.refreshLayout.isRefreshing()) {
                    fragment.refreshLayout.setRefreshing(false);
                }
                if (fragment instanceof WebViewFragment) {
                    PageOptions options = PageOptions.fromUrl(this.url);
                    if (options != null) {
                        ((WebViewFragment) fragment).updateUiForPageOptions(options);
                    }
                }
            }

            if (activity instanceof ModuleActivity) {
                ((ModuleActivity)activity).updateToolbarForFragment(fragment);
            }
        }
        // The loader is hidden after both a successful load and an error.
        if(activity instanceof ModuleActivity) {
            ((ModuleActivity)activity).hideBottomLoader();
        }
    }

    @Override
    public String[] doInBackground(final Object... params) {
        BaseWebFragment fragment = fragmentRef.get();
        // A fragment that is gone or detached cancels the task; onPostExecute is then skipped.
        if (fragment == null || fragment.getActivity() == null) {
            cancel(true);
            return null;
        }
        Activity activity = fragment.getActivity();
        Context context = fragment.getContext();
        Response response;

        // The cached path uses the same Referer rules as the network path below. Afterwards it
        // resets navigatingBack, so only the first task created after a back navigation reads from
        // the cache.
        if (useCache) {
            // No header is added when the referer is null or equal to url. If the referer parses
            // and has a target URL, that target is sent. Otherwise the raw referer string is sent.
            if (this.referer != null && !url.equals(this.referer)) {
                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(this.referer);
                if (kgoUrl != null) {
                    String targetUrl = kgoUrl.getTargetUrl();
                    if (targetUrl != null) {
                        response = HttpClient.fetchCached(context,
                            HttpClient.withHeader(url, "Referer", targetUrl)
                        );
                    } else {
                        String errorMsg = "Unable to convert referer URL to external string: " + this.referer;
                        response = HttpClient.fetchCached(context,
                            HttpClient.withHeader(url, "Referer", this.referer)
                        );
                    }
                } else {
                    String errorMsg = "Unable to convert referer URL to external string: " + this.referer;
                    response = HttpClient.fetchCached(context,
                        HttpClient.withHeader(url, "Referer", this.referer)
                    );
                }
            } else {
                response = HttpClient.fetchCached(context, url);
            }
            UrlRouter.navigatingBack = false;
        } else {
            // Only network fetches are skipped while the activity is loading, unless
            // allowWhileLoading is set.
            if (activity instanceof ModuleActivity) {
                boolean isActivityLoading = ((ModuleActivity)activity).isLoadingNow();
                if (isActivityLoading && !allowWhileLoading) {
                    this.cancel(true);
                    return null;
                }
            }
            if (this.referer != null && !url.equals(this.referer)) {
                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(this.referer);
                if (kgoUrl != null) {
                    String targetUrl = kgoUrl.getTargetUrl();
                    if (targetUrl != null) {
                        String msg = this.url + " set referer " + this.referer;
                        response = HttpClient.fetchUrl(context,
                            HttpClient.withHeader(url, "Referer", targetUrl)
                        );
                    } else {
                        String errorMsg = "Unable to convert referer URL to external string: " + this.referer;
                        response = HttpClient.fetchUrl(context,
                            HttpClient.withHeader(url, "Referer", this.referer)
                        );
                    }
                } else {
                    String errorMsg = "Unable to convert referer URL to external string: " + this.referer;
                    response = HttpClient.fetchUrl(context,
                        HttpClient.withHeader(url, "Referer", this.referer)
                    );
                }
            } else {
                response = HttpClient.fetchUrl(context, url);
            }
        }

        // The parts are read before the response is closed.
        if (response != null && response.isSuccessful()) {
            String[] results = PageNavigator.readResponseParts(response);
            response.close();
            return results;
        }

        String errorMsg =
            "unsuccessful reload task " +
            (response == null ? "null response" : response.code());
        Log.w(TAG, errorMsg);
        if (response != null) {
            response.close();
        }

        // try redirection logic
        if (response != null && response.isRedirect()) {
            String location = response.header("Location");
            KgoUrlAlias loginUrl = KgoUrlCreator.INSTANCE.create(location);
            if (loginUrl != null && loginUrl.getTargetUrl() != null &&
                activity instanceof ModuleActivity)
            {
                boolean routed = UrlRouter.routeUrl((ModuleActivity)activity, loginUrl);
                if (routed) {
                    this.cancel(true);
                    return null;
                }
            }
            String message = "Cannot follow Location redirect URL: " + location;
        }
        // Reaching here means failure; onPostExecute reports the null result through ErrorHandler.
        return null;
    }
}
