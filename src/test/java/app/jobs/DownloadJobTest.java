/*
 * Checks that a link marked _kgourl_download=1 goes to Android's DownloadManager instead of
 * loading in the page. The test plants a session cookie and basic credentials for the address,
 * then taps the link by its index among the page's links. It reads the queued request through
 * Robolectric's DownloadManager shadow by id, ids counting from 1 in queue order. The "download"
 * driver command then completes it, and the app must open the file with a VIEW intent that grants
 * read access to its content URI.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;
import app.AppDriver;
import app.WebEngine;
import app.auth.HttpAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Job 13: a file handed to DownloadManager with the page's session and opened when complete; calendar files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    @Test
    public void downloadLinkIsEnqueuedWithSessionAndOpenedWhenComplete() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String files = "http://127.0.0.1:" + app.server.port() + "/campus/files/";
            String pdf = files + "guide.pdf?_kgourl_download=1";
            // the session a sign-in left in the WebView's cookies, and an answered basic challenge
            CookieManager.getInstance().setCookie(pdf, "kgosession=s-42; Path=/campus");
            HttpAuthenticator.credentialsByUrl.put(pdf, new Credentials("bob", "builder"));
            // Stays -1 if no link matches; if several match, the last index wins.
            int link = -1;
            for (int i = 0; i < WebEngine.links(app.webView()).size(); i++) {
                if (WebEngine.links(app.webView()).get(i)[0].equals(pdf)) link = i;
            }
            app.run(new String[] {"link", String.valueOf(link)});

            ShadowDownloadManager.ShadowRequest request = request(1);
            assertEquals(pdf, request.getUri().toString());
            assertEquals("guide.pdf", String.valueOf(request.getTitle()));
            Map<String, String> headers = headers(request);
            // The header map ignores case, so a cookie header sent as cookie or COOKIE is still
            // found.
            assertTrue(headers.get("Cookie"), headers.get("Cookie").contains("kgosession=s-42"));
            // The expected value comes from OkHttp's Credentials.basic for the same user and
            // password, not from the digest library's Credentials class used above.
            assertEquals(okhttp3.Credentials.basic("bob", "builder"), headers.get("Authorization"));

            app.run(new String[] {"download"});
            Intent view = app.outsideIntents.get(app.outsideIntents.size() - 1);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("content://downloads/all_downloads/1", view.getDataString());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // a calendar file goes the same way, as a calendar
            app.run(new String[] {"link", files + "events.ics?_kgourl_download=1"});
            // This is the second request queued, so its id is 2.
            assertEquals("events.ics", String.valueOf(request(2).getTitle()));
            assertEquals("text/calendar", String.valueOf(request(2).getMimeType()));
        }
    }

    /**
     * Also used by BrowserJobTest; unwraps the platform request into its shadow so its URI, title,
     * MIME type and headers can be read.
     */
    static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    static Map<String, String> headers(ShadowDownloadManager.ShadowRequest request) {
        // A repeated header name keeps the last value given.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Pair<String, String> h : request.getRequestHeaders()) headers.put(h.first, h.second);
        return headers;
    }
}
