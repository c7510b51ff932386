/*
 * Builds the shared OkHttpClient and a Picasso instance whose image requests go through it with
 * the app's headers. buildPicasso needs the application instance and reuses HttpClient's disk
 * cache unless that cache is missing or closed. It stores the new client in the static client
 * field. HeaderDownloader reads that field on each load, so buildPicasso must run before Picasso
 * loads anything, and addHeaders decorates every image request.
 */
package app.auth;

import android.content.Context;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import app.cookies.CookieManagerCookieJarAdapter;
import app.settings.KurogoSettings;
import h.a.site.Site;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import welbemex.kurogo.application.KurogoApplication;

public class ClientFactory {

    public static OkHttpClient client;

    public Picasso buildPicasso() {

        Context context = KurogoApplication.instance;
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        context = context.getApplicationContext();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Context application = KurogoApplication.instance;
        // A closed Cache cannot be reused, so a new one replaces it; 16 * 1024 * 1024 gives
        // 16,777,216 bytes in the external cache directory.
        if (HttpClient.cache == null ||
                (HttpClient.cache != null && HttpClient.cache.isClosed())) {

            HttpClient.cache = new Cache(application.getExternalCacheDir(), 16 * 1024 * 1024);
        }
        builder.cache(HttpClient.cache);
        CookieManagerCookieJarAdapter cookieJar = CookieManagerCookieJarAdapter.INSTANCE;
        if (cookieJar == null) {
            throw new NullPointerException("cookieJar == null");
        }
        builder.cookieJar(cookieJar);

        builder.connectTimeout(45, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.followRedirects(true);

        // Stored statically, so each call replaces the client that every HeaderDownloader uses
        // from then on.
        client = builder.build();

        HeaderDownloader downloader = new HeaderDownloader();
        LruCache memoryCache = new LruCache(context);
        Picasso.RequestTransformer transformer = Picasso.RequestTransformer.IDENTITY;

        return new Picasso.Builder(context).downloader(downloader).memoryCache(memoryCache)
                .requestTransformer(transformer).build();
    }

    private class HeaderDownloader implements Downloader {

        @Override
        public Response load(Request request) throws IOException {
            Request.Builder builder = request.newBuilder();
            addHeaders(builder);
            // execute blocks the calling thread and returns the response unclosed, leaving Picasso
            // to consume the body.
            return client.newCall(builder.build()).execute();
        }

        @Override
        public void shutdown() {
        }
    }

    /**
     * Adds the base URL and device hash headers only when Site has values for them, then always
     * sets User-Agent, navigation version 3 and an HTML-preferring Accept header; header replaces
     * any earlier value of the same name.
     */
    static Request.Builder addHeaders(Request.Builder req) {
        String url = Site.baseUrl;
        String hash = Site.lastSiteHash;
        if (url != null) {
            req.header("X-Kurogo-BaseURL", url);
        }
        if (hash != null) {
            req.header("X-Kurogo-Device", hash);
        }

        // duped code (apparently)
        if (url != null) {
            req.header("X-Kurogo-BaseURL", url);
            if (hash != null) {
                req.header("X-Kurogo-Device", hash);
            }
        }
        req.header("User-Agent", KurogoSettings.getUserAgent());
        req.header("X-Kurogo-Navigation-Version", "3");
        req.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        return req;
    }
}
