/*
 * Wraps page loads in the OkHttp chain. It adds a Referer taken from the current web fragment,
 * retries null responses, handles 504s, and follows redirects by hand, passing login redirects to
 * the UI. A HashMap tag on requests carries the backgroundRequest and redirectRequest flags.
 * Tagged refresh requests only update the page cache here, and their responses reach
 * backgroundCallback, which applies them through updatePage or a local broadcast. The static
 * UrlRouter.loginPending and UrlRouter.navigatingBack flags are read and set from these network
 * threads.
 */
package app.auth;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.R;
import app.valrolin.NetworkAwareActivity;
import app.settings.LoginReturn;
import app.browser.BaseWebFragment;
import app.browser.LoginFragment;
import app.browser.WebViewFragment;
import app.page.PageOptions;
import app.navigation.LoginRunnable;
import app.navigation.UrlRouter;
import app.navigation.PageNavigator;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.util.LoginUtils;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.http.RealInterceptorChain;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * This interceptor monitors requests for cached content.  If a cached response is available, it continues processing
 * the response and then kicks off a new network call for the same URL.  If the new network response differs from
 * cache, then the freshly-fetched network response is used to update the UI (subject to certain rules).
 */
public class PageRequestInterceptor implements Interceptor {

    private static final String TAG = PageRequestInterceptor.class.getSimpleName();

    /**
     * Null and 504 count alike as no usable response. A 504 is closed here, so callers that return
     * early on true do not leave its body open.
     */
    public static boolean isNullOrTimeout(Response response) {
        if (response == null) {
            return true;
        } else if (response.code() == 504) {
            response.close();
            return true;
        }
        return false;
    }

    /**
     * An IOException subtype, so a 401 on a background request is delivered to the call's failure
     * callback like any network error.
     */
    public static class AuthFailureException extends IOException {
        public AuthFailureException(String m) {
            super(m);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        // Only the background request built below gets this map as its tag. A redirect followed
        // earlier in the same call leaves redirectRequest=true in it, which steers
        // backgroundCallback to its redirect path.
        Map<String, String> params = new HashMap<>();

        // The concrete chain type gives the four-argument proceed, which reuses the chain's stream
        // allocation, stream and connection for each retry and redirect hop; this ties the code to
        // OkHttp's internal classes.
        RealInterceptorChain chainImpl = (RealInterceptorChain) chain;

        Request originalRequest = chainImpl.request();
        Request.Builder builder = originalRequest.newBuilder();

        String fragmentReferer = null;
        AppCompatActivity parentActivity = KurogoApplication.instance.getCurrentActivity();
        if (parentActivity instanceof ModuleActivity) {
            ModuleActivity moduleActivity = (ModuleActivity) parentActivity;
            BaseWebFragment fragment = moduleActivity.getContentFragment();
            if (fragment instanceof WebViewFragment) {
                KgoUrl kgoUrlForLookup;
                // If the fragment's original URL differs from the last accessed one, the page's
                // own URL is the referer. Otherwise the fragment at index 1 supplies its last AJAX
                // URL, and there is no referer when that fragment is not a WebViewFragment.
                if (!UrlRouter.isOriginalMatchesLastAccessed(fragment)) {
                    kgoUrlForLookup = KgoUrlCreator.INSTANCE.create(((WebViewFragment) fragment).originalUrl);
                } else {
                    BaseWebFragment prior = UrlRouter.fragmentAt(moduleActivity, 1);
                    if (prior instanceof WebViewFragment) {
                        kgoUrlForLookup = KgoUrlCreator.INSTANCE.create(((WebViewFragment) prior).lastAjaxUrl);
                    } else {
                        kgoUrlForLookup = null;
                    }
                }

                if (kgoUrlForLookup != null) {
                    fragmentReferer = kgoUrlForLookup.getTargetUrl();
                    if (fragmentReferer != null) {
                        // Only this first request carries the Referer. Retries, the 504 retry and
                        // redirect hops are rebuilt from originalRequest without it, while the
                        // background refresh adds it again.
                        builder.header("Referer", fragmentReferer);
                    }
                }
            }
        }

        Request request = builder.build();

        String requestURL = request.url().toString();

        Response response = chainImpl.proceed(request, chainImpl.streamAllocation(), chainImpl.httpStream(), (RealConnection) chainImpl.connection());
        // A null response is retried with a fresh copy of the original request. Since count runs 0
        // to 3, at most four more attempts are made before the call fails with "Hit max retries".
        if (response == null) {
            int count = 0;
            while (response == null && count <= 3) {
                Request retryRequest = originalRequest.newBuilder().build();
                response = chainImpl.proceed(retryRequest, chainImpl.streamAllocation(), chainImpl.httpStream(), (RealConnection) chainImpl.connection());
                count++;
            }
            if (response == null) {
                Log.e(TAG, "Hit max retries");
                throw new IOException("Hit max retries");
            }
        }
        // A 504 is handled as a missing cached copy. In the background with no live activities the
        // call fails; with no network, a connectivity broadcast goes out and the call fails;
        // otherwise the request is repeated with FORCE_NETWORK.
        if (response.code() == 504) {
            if (!KurogoApplication.isInForeground() && KurogoApplication.activityCount <= 0) {
                response.close();
                throw new IOException("App is not active");
            } else if (!KurogoApplication.isNetworkAvailable(KurogoApplication.instance)) {
                Log.e(TAG, "network problem, show error loading page");
                // this broadcast will notify that we may not have network connectivity
                if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkAwareActivity) {
                    LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity())
                            .sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                response.close();
                throw new IOException("Network problem, show error loading page");
            } else {
                // retry the original request, forcing the network
                Request.Builder forceNetworkBuilder = originalRequest.newBuilder();
                forceNetworkBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                response.close();
                response = chainImpl.proceed(forceNetworkBuilder.build(), chainImpl.streamAllocation(), chainImpl.httpStream(), (RealConnection) chainImpl.connection());
                if (response == null) {
                    Log.e(TAG, "no cache response, no response force network " + originalRequest.url());
                    throw new IOException("no cache response, no response on force network");
                }
            }
        }

        if (isRedirectResponse(response)) { // Handle HTTP redirects for the original request
            // only redirect so many times - otherwise we can get in a redirect loop pretty quickly
            int redirectCount = 0;
            while (isRedirectResponse(response)) {
                String redirectUrl = response.header("Location", null);
                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                    HttpUrl locationUrl = response.request().url().resolve(redirectUrl);
                    if (locationUrl != null) {
                        redirectUrl = locationUrl.toString();
                    }
                    Log.d(TAG, "Location: " + redirectUrl);
                } else {
                    redirectUrl = null;
                }
                // A redirect status without a usable Location ends the loop, and that response is
                // returned as is; a 201 with no Location takes this exit.
                if (redirectUrl == null || redirectUrl.isEmpty()) {
                    break;
                }

                KgoUrlAlias aliasForRedirect = KgoUrlCreator.INSTANCE.create(redirectUrl);
                // A hop to a login URL is not followed. The redirect response itself is returned,
                // even when the app was in the background and nothing was started. loginPending
                // keeps a concurrent redirect from starting a second login.
                if (aliasForRedirect != null
                        && aliasForRedirect.getRequiresLogin()
                        && LoginUtils.urlHasLoginAction(redirectUrl)
                        && !UrlRouter.loginPending) {
                    if (!KurogoApplication.isInForeground()) {
                        Log.w(TAG, "cannot process redirect to login, app is not in focus");
                    } else {
                        UrlRouter.loginPending = true;
                        AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
                        // Login-return URLs under LoginReturn.loginReturnUri complete the login at once,
                        // so the pending flag is cleared again here. Any other login URL is run on
                        // the UI thread and leaves the flag set.
                        if (aliasForRedirect.getUrl().startsWith(LoginReturn.loginReturnUri) && activity instanceof ModuleActivity) {
                            LoginFragment.finishLogin((ModuleActivity) activity, aliasForRedirect.getUriString());
                            UrlRouter.loginPending = false;
                        } else {
                            activity.runOnUiThread(new LoginRunnable(activity, aliasForRedirect));
                        }
                    }
                    Log.d(TAG, "Login api, interceptor redirect to login " + redirectUrl);
                    return response;
                }

                try {
                    // Recorded so a background refresh started later in this same call is known to
                    // follow a redirect.
                    params.put("redirectRequest", "true");
                    Request.Builder redirectBuilder = originalRequest.newBuilder();
                    redirectBuilder.url(redirectUrl);
                    redirectBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                    Response followed = response;
                    response = chainImpl.proceed(redirectBuilder.build(), chainImpl.streamAllocation(), chainImpl.httpStream(), (RealConnection) chainImpl.connection());
                    // the hop followed is done with; its body would otherwise hold its connection
                    followed.close();
                } catch (Exception e) {
                    Log.d(TAG, "Unable to follow HTTP Location redirect: " + redirectUrl + " | Error: " + e.getMessage());
                    break;
                }

                Log.d(TAG, redirectCount + " response code after redirect " + response.code() + " | URL: " + response.request().url());

                // The check runs after each hop: hop k tests k-1 > 10, so eleven hops can succeed,
                // and fetching a twelfth closes it and fails with "Hit max redirects".
                if (redirectCount > 10) {
                    response.close();
                    throw new IOException("Hit max redirects");
                }

                redirectCount += 1;
            }
        }

        // A request with the backgroundRequest flag, such as the refresh enqueued below, only
        // refreshes the cache here and never starts another refresh. A 304 is turned into an
        // IOException, so it reaches the callback's onFailure instead of onResponse.
        if (response.networkResponse() != null
                && hasBackgroundFlag(originalRequest, "backgroundRequest")) {
            if (response.isSuccessful()) {
                Log.d(TAG, "Performing background request: " + requestURL);
                PageOptions.saveToCache(response, requestURL);
                PageOptions.saveHeaders(response.headers().toMultimap());
                return response;
            } if (response.code() == 304) {
                response.close();
                throw new IOException("Cache is up to date");
            } else {
                Log.w(TAG, "Force network call is not successful for URL: " + response.request().url() + " | Code: " + response.code() + ": " + response.message());
                // A 401 is raised as AuthFailureException. Other failures are returned, and
                // backgroundCallback logs and closes them.
                if (response.code() == 401) {
                    response.close();
                    throw new AuthFailureException(requestURL + " responded with a 401 status code");
                }
            }
            return response;
        }

        if (response.isSuccessful()) {
            // Only a pure cache hit, with a cached copy and no network exchange, starts a refresh.
            // While a login is pending, the cached page is returned without one.
            if (response.cacheResponse() != null && response.networkResponse() == null) {
                if (UrlRouter.loginPending) {
                    return response;
                }

                OkHttpClient client = HttpClient.getClient();

                // The cached copy's ETag is sent back as If-None-Match, so an unchanged page
                // answers 304 and is dropped by the background branch above.
                String etag = response.header("ETag", null);
                params.put("backgroundRequest", "true");

                Request.Builder newRequestBuilder = originalRequest.newBuilder();
                newRequestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                newRequestBuilder.tag(params);

                if (fragmentReferer != null) {
                    newRequestBuilder.header("Referer", fragmentReferer);
                }

                if (!TextUtils.isEmpty(etag)) {
                    String requestEtag = response.header("ETag", null);
                    if (requestEtag != null) {
                        newRequestBuilder.header("If-None-Match", requestEtag);
                    }
                }

                KgoUrl aliasForBackgroundRequest = KgoUrlCreator.INSTANCE.create(requestURL);

                // A URL that KgoUrlCreator cannot map gives null and gets no refresh. Api URLs
                // never get one. External URLs get one only with an ETag, so an external page
                // cached without an ETag is not refreshed.
                if (aliasForBackgroundRequest != null
                        && !aliasForBackgroundRequest.isType("api")
                        && (!TextUtils.isEmpty(etag) || !aliasForBackgroundRequest.isType("external"))) {
                    // kick off a new call to check for updated content in the background.
                    Call secondCall = client.newCall(newRequestBuilder.build());
                    // Runs asynchronously; the fresh response, or any failure, is delivered to
                    // backgroundCallback.
                    secondCall.enqueue(this.backgroundCallback);
                } else {
                    // API URLs and external URLs without an ETag get no background update; the call is only created
                    client.newCall(newRequestBuilder.build());
                }
            } else {
                Log.d(TAG, "Successful network response from URL: " + response.request().url());
                // A direct network success is cached under the URL's target form, while the
                // background branch above caches under the raw request URL.
                KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(requestURL);
                if (kgoUrl != null) {
                    PageOptions.saveToCache(response, kgoUrl.getTargetUrl());
                    PageOptions.saveHeaders(response.headers().toMultimap());
                }
            }
        } else {
            Log.w(TAG, "Unsuccessful response from URL: " + response.request().url() + " | Code: " + response.code() + ": " + response.message());
        }

        return response;
    }

    @SuppressWarnings("unchecked")
    public final boolean hasBackgroundFlag(@NonNull Request request, String type) {
        if (request.tag() instanceof HashMap) {
            HashMap<String, String> xtraParams = (HashMap<String, String>) request.tag();
            if (xtraParams != null) {
                Object param = xtraParams.get(type);
                if (param != null) {
                    return Boolean.parseBoolean(param.toString());
                }
            }
        }
        return false;
    }

    public static boolean isRedirectResponse(Response responseToCheck) {
        String location = responseToCheck.header("Location", null);
        // The || binds last, so a 201 counts as a redirect even without Location, while a 3xx
        // needs a non-empty Location; a 304 without one is not a redirect.
        return (responseToCheck.code() == 201 || responseToCheck.code() >= 300 && responseToCheck.code() < 400 && location != null && !location.isEmpty());
    }

    // Loads the new content into the activity's current content fragment on the UI thread.
    public static void updatePage(final ModuleActivity activity, final String[] parts, final PageOptions options) {
        // The fragment is read on the calling thread before the UI task runs, so if navigation
        // replaces it in between, the earlier fragment is the one updated.
        final BaseWebFragment fragment = activity.getContentFragment();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    PageNavigator.loadFragmentData(fragment, parts);
                    if (fragment instanceof WebViewFragment && options != null) {
                        ((WebViewFragment) fragment).updateUiForPageOptions(options);
                    }
                } else {
                    Log.w(TAG, "no fragment for network response");
                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Receives the network-forced refresh enqueued by intercept.
     */
    public final Callback backgroundCallback = new Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            // Failures are otherwise ignored; only when the network looks unavailable is the
            // connectivity broadcast sent to a NetworkAwareActivity.
            if (!KurogoApplication.isNetworkAvailable(KurogoApplication.instance)) {
                // this broadcast will notify that we may not have network connectivity
                if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkAwareActivity) {
                    LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity())
                            .sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            if (isNullOrTimeout(response)) {
                return;
            }

            // Unsuccessful refreshes are logged and closed without touching the UI.
            if (!response.isSuccessful()) {
                Log.d(TAG, "Force network response: " + response.request().url() + " | " + response.message() + " code: " + response.code());
                response.close();
                return;
            }

            if (hasBackgroundFlag(response.request(), "backgroundRequest")) {
                // After a redirect, the fresh page goes to whichever ModuleActivity is current,
                // with no fragment-tag check, but only for a pure network answer whose headers
                // yield PageOptions.
                if (hasBackgroundFlag(response.request(), "redirectRequest")) {
                    if (response.networkResponse() != null && response.cacheResponse() == null) {
                        PageOptions options = PageOptions.fromHeaders(response.headers().toMultimap());
                        if (options != null) {
                            String[] parts = PageNavigator.readResponseParts(response);
                            if (KurogoApplication.isInForeground() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                updatePage((ModuleActivity) KurogoApplication.instance.getCurrentActivity(), parts, options);
                            }
                        }
                    }
                } else {
                    AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
                    if (activity instanceof ModuleActivity) {
                        Fragment fragment = ((ModuleActivity) activity).getContentFragment();
                        if (fragment != null) {
                            String tag = fragment.getTag();
                            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(response.request().url().toString());
                            String requestUrl = (kgoUrl != null ? kgoUrl.getTargetUrl() : null);
                            // The update is applied only if the visible fragment's tag still
                            // equals the request's target URL; after navigating elsewhere, the
                            // refresh is dropped.
                            if (tag != null && tag.equals(requestUrl)) {
                                Log.d(TAG, "Fragment tag match, performing background request | Request URL: " + requestUrl + " | Current Fragment Tag: " + tag);
                                if (response.networkResponse() != null && response.cacheResponse() == null) {
                                    PageOptions options = PageOptions.fromHeaders(response.headers().toMultimap());
                                    if (options != null) {
                                        String newContentStale = response.headers().get("X-Kurogo-Page-AutoRefreshStale");
                                        String[] parts = PageNavigator.readResponseParts(response);
                                        // With auto-refresh on and the stale header exactly "0",
                                        // the options and parts are sent as a local broadcast for
                                        // a receiver to apply; any other case updates the page
                                        // directly.
                                        if (options.autoRefresh
                                                && newContentStale != null
                                                && newContentStale.equals("0")) {
                                            Intent broadcastIntent = new Intent("h.a.g0.a");
                                            broadcastIntent.putExtra("PageOptions", options);
                                            broadcastIntent.putExtra("PageContent", parts);

                                            if (KurogoApplication.isInForeground() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity())
                                                        .sendBroadcast(broadcastIntent);
                                            }
                                        } else {
                                            if (KurogoApplication.isInForeground() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                updatePage((ModuleActivity) KurogoApplication.instance.getCurrentActivity(), parts, options);
                                            } else {
                                                Log.e(TAG, "cannot update page with new content - is app active? " + KurogoApplication.isInForeground());
                                            }
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG, "Fragment tag mismatch | Request URL: " + requestUrl + " | Current Fragment Tag: " + tag);
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "Not a background request: " + response.request().url());
            }
            // Cleared after any successful refresh response, whether or not it was applied.
            if (UrlRouter.navigatingBack) {
                UrlRouter.navigatingBack = false;
            }
            // this will be okhttp's copy of the response -- make sure they get closed.
            response.close();
        }
    };
}
