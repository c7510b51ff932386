package app.auth;

import android.content.Context;

import app.cookies.CookieManagerCookieJarAdapter;
import app.settings.KurogoSettings;
import h.a.site.Site;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import welbemex.kurogo.application.KurogoApplication;

public class ClientFactory {

    public static OkHttpClient client;

    public f.f.a.v buildPicasso() {

        Context context = KurogoApplication.instance;
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        context = context.getApplicationContext();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Context context1 = KurogoApplication.instance;
        // A new 16 MiB cache is made when none exists or the current one reports true for this
        // check.
        if (HttpClient.cache == null ||
                (HttpClient.cache != null && HttpClient.cache.f.o())) {

            HttpClient.cache = new Cache(context1.getExternalCacheDir(), 16 * 1024 * 1024);
        }
        builder.cache(HttpClient.cache);
        CookieManagerCookieJarAdapter cookieJar = CookieManagerCookieJarAdapter.INSTANCE;
        if (cookieJar == null) {
            throw new NullPointerException("cookieJar == null");
        }
        builder.i_3 = cookieJar;

        // Timeouts are 45, 15 and 30 seconds, set on three separate builder fields.
        builder.y = Util.checkDuration("timeout", 45, TimeUnit.SECONDS);
        builder.A = Util.checkDuration("timeout", 15, TimeUnit.SECONDS);
        builder.z = Util.checkDuration("timeout", 30, TimeUnit.SECONDS);
        builder.v = true;

        client = new OkHttpClient(builder);

        HeaderInterceptor downloader = new HeaderInterceptor();
        f.f.a.o memoryCache = new f.f.a.o(context);
        f.f.a.x executor = new f.f.a.x();
        f.f.a.v.e_2 transformer = f.f.a.v.e_2.a;
        f.f.a.c0 stats = new f.f.a.c0(memoryCache);

        f.f.a.i_2 dispatcher = new f.f.a.i_2(context, executor,
                f.f.a.v.o, downloader,
                memoryCache, stats);

        return new f.f.a.v(context, dispatcher, memoryCache, transformer,
                null, stats, null, false, false);
    }

    private class HeaderInterceptor implements f.f.a.j_2 {

        @Override
        public Response a(Request request) throws IOException {
            Request.Builder builder = request.c();
            addHeaders(builder);
            // Image requests go through the shared client so they carry the same cache, cookies
            // and headers.
            return ((RealCall) client.newCall(builder.a())).a();
        }
    }

    /**
     * Adds the site headers when a base URL or device hash is known, plus the user agent,
     * navigation version 3 and HTML accept types. The repeated block adds the same headers again.
     */
    private Request.Builder addHeaders(Request.Builder req) {
        String url = Site.baseUrl;
        String hash = Site.lastSiteHash;
        if (url != null) {
            req.c.c("X-Kurogo-BaseURL", url);
        }
        if (hash != null) {
            req.c.c("X-Kurogo-Device", hash);
        }

        // duped code (apparently)
        if (url != null) {
            req.c.c("X-Kurogo-BaseURL", url);
            if (hash != null) {
                req.c.c("X-Kurogo-Device", hash);
            }
        }
        req.c.c("User-Agent", KurogoSettings.getUserAgent());
        req.c.c("X-Kurogo-Navigation-Version", "3");
        req.c.c("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        return req;
    }
}
