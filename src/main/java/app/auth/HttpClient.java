package app.auth;

import android.content.Context;
import android.util.Log;
import android.webkit.WebStorage;

import app.cookies.CookieManagerCookieJarAdapter;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlCreator;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Iterator;

/**
 * The app's one HTTP client for the site's API, its pages and files. It is built on the image
 * client of ClientFactory, so both share the 16 MiB cache, the WebView's cookies (through
 * CookieManagerCookieJarAdapter), the connections and the timeouts; to that it adds the HTTP
 * basic/digest answers of HttpAuthenticator and the page handling of PageRequestInterceptor, which
 * follows redirects itself. Every request carries the site headers of ClientFactory.addHeaders.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * The HTTP cache in the external cache dir; ClientFactory makes it.
     */
    public static Cache cache;

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        // Built on first use and again after reset() clears it. Both methods are synchronized, so
        // reset never runs while a client is being built. Redirects are off in OkHttp because
        // PageRequestInterceptor follows them itself.
        if (client == null) {
            // The base client is built with Picasso's singleton when the application starts.
            client = ClientFactory.client.newBuilder()
                    .authenticator(new HttpAuthenticator())
                    .addInterceptor(new PageRequestInterceptor())
                    .followRedirects(false)
                    .build();
        }
        return client;
    }

    /**
     * A GET request for url with the site headers, or null when url is not an http(s) URL.
     */
    public static Request.Builder newRequestBuilder(String url) {
        // A null url and a string that is not an http or https URL (a file: URL, or a malformed
        // one) both end in null.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        return ClientFactory.addHeaders(new Request.Builder().url(httpUrl));
    }

    /**
     * A request for url that also carries the given header, for fetchUrl and fetchCached; null
     * when url is not an http(s) URL.
     */
    public static Request.Builder withHeader(String url, String name, String value) {
        Request.Builder builder = newRequestBuilder(url);
        return builder == null ? null : builder.header(name, value);
    }

    /**
     * Fetches url in the background and hands the reply to callback.
     */
    public static void fetch(String url, Callback callback) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            // Throws instead of returning quietly, because otherwise the callback would never be
            // called.
            throw new IllegalArgumentException("Not an http(s) URL: " + url);
        }
        getClient().newCall(builder.build()).enqueue(callback);
    }

    /**
     * Fetches url on the calling thread, which must not be the main thread.
     *
     * @return the reply, which the caller closes, or null when the request could not be made
     */
    public static Response fetchUrl(Context context, String url) {
        return fetchUrl(context, newRequestBuilder(url));
    }

    public static Response fetchUrl(Context context, Request.Builder request) {
        if (request == null) {
            return null;
        }
        try {
            return getClient().newCall(request.build()).execute();
        } catch (IOException e) {
            // A failure is logged and turned into null, so callers check for null instead of
            // catching.
            Log.w(TAG, "request failed: " + e);
            return null;
        }
    }

    /**
     * Like fetchUrl, but answered from the cache when it holds the page, however old; without a
     * cached copy PageRequestInterceptor goes to the network.
     */
    public static Response fetchCached(Context context, String url) {
        return fetchCached(context, newRequestBuilder(url));
    }

    public static Response fetchCached(Context context, Request.Builder request) {
        if (request == null) {
            return null;
        }
        // FORCE_CACHE sets only-if-cached with an unlimited max-stale, so a cached copy of any age
        // is served.
        return fetchUrl(context, request.cacheControl(CacheControl.FORCE_CACHE));
    }

    /**
     * Whether the cache holds a reply for url.
     */
    public static boolean isCached(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        // The cache is opened with the client.
        getClient();
        // A page is fetched under its link's URL or under its target URL (which names its
        // _kgourl_type); both stand for the same page.
        String wanted = targetUrl(httpUrl.toString());
        try {
            // Walks every cache entry, so the cost grows with the cache. An unreadable cache
            // counts as not holding url.
            Iterator<String> urls = cache.urls();
            while (urls.hasNext()) {
                // Both sides are reduced to target URLs, so a link URL and its target match either
                // way round.
                if (wanted.equals(targetUrl(urls.next()))) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read the cache: " + e);
        }
        return false;
    }

    private static String targetUrl(String url) {
        KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
        // A URL KgoUrlCreator does not recognise stands for itself.
        return kgoUrl == null ? url : kgoUrl.getTargetUrl();
    }

    /**
     * Whether url is fetched over the network (http or https).
     */
    public static boolean isNetworkUrl(String url) {
        return url != null && HttpUrl.parse(url) != null;
    }

    /**
     * Whether url can be shown without a network: it is not fetched over the network, or the
     * cache holds it.
     */
    public static boolean isAllowedUrl(String url) {
        // A null url is not a network URL, so it counts as allowed. A network URL is allowed only
        // when cached.
        return !isNetworkUrl(url) || isCached(url);
    }

    /**
     * Drops the cached replies and the client after the site's deployment changed, so later
     * requests are answered afresh by a new client.
     */
    public static synchronized void reset(Context context) {
        // cache is null until ClientFactory has made it, and then there is nothing to clear.
        if (cache != null) {
            try {
                cache.evictAll();
            } catch (IOException e) {
                Log.w(TAG, "cannot clear the cache: " + e);
            }
        }
        // The next getClient() builds a fresh client. Calls already running keep the old one.
        client = null;
    }

    /**
     * Removes every cookie, from the WebView and from the stored copies the client sends.
     */
    public static void clearCookies() {
        CookieManagerCookieJarAdapter.INSTANCE.clearAll(null);
    }

    /**
     * Removes what pages stored in the WebView (local storage, databases, application caches).
     */
    public static void clearWebStorage(Context context) {
        WebStorage.getInstance().deleteAllData();
    }
}
