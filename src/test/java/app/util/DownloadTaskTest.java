/*
 * Checks DownloadTask against Robolectric's shadow DownloadManager, which records requests instead
 * of running them. Each test starts downloads through handleCalendarUrl or downloadResponse, then
 * reads the recorded requests back by id, and the tests expect those ids to run 1, 2, 3 in enqueue
 * order. It then checks each request's URI, title, MIME type and headers. Completion is simulated
 * by broadcasting ACTION_DOWNLOAD_COMPLETE and idling the main looper, and the next started
 * activity shows whether the file was opened.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import app.auth.HttpAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import java.util.Map;
import java.util.TreeMap;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import sitestub.SiteServer;

/** How DownloadTask names, authorizes and opens downloads, and which URLs and types it takes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void newProcess() {
        DownloadTask.downloadIds.clear(); // each test a new process: no download of an earlier one pending
    }

    /**
     * Returns the shadow of the request recorded under this id; tests set its status through it to
     * decide how a completion is handled.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    private static Map<String, String> headers(ShadowDownloadManager.ShadowRequest request) {
        // A case-insensitive map, so a lookup such as "Authorization" matches however DownloadTask
        // cased the header; a repeated header keeps its last value.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Pair<String, String> h : request.getRequestHeaders()) headers.put(h.first, h.second);
        return headers;
    }

    private static Response response(String url, String disposition) {
        // The request carries X-Kurogo-Device "d-1" so the test can check that this header is
        // copied onto the download; a null disposition leaves Content-Disposition off.
        Request request = new Request.Builder().url(url).header("X-Kurogo-Device", "d-1").build();
        Response.Builder builder = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/pdf"), new byte[0]));
        if (disposition != null) builder.header("Content-Disposition", disposition);
        return builder.build();
    }

    @Test
    public void webcalIsFetchedOverHttpsWithOnlyItsSchemeChanged() {
        // Only the scheme changes: the path segment "webcal" stays, and the title is the URL's
        // last segment.
        DownloadTask.handleCalendarUrl(app, "webcal://example.org/webcal/events.ics");
        assertEquals("https://example.org/webcal/events.ics", request(1).getUri().toString());
        assertEquals("events.ics", String.valueOf(request(1).getTitle()));
        assertEquals("text/calendar", String.valueOf(request(1).getMimeType()));
    }

    @Test
    public void downloadsAreNamedFromTheDispositionOrUrlAndCarryTheRequestAndCredential() {
        String url = "http://127.0.0.1/campus/files/annual?year=2024";
        // A filename without an extension gets ".pdf" from the MIME type passed in.
        assertEquals("report.pdf", DownloadTask.downloadResponse(app, response(url, "attachment; filename=\"report\""), "application/pdf"));
        // The extended filename* form yields no name here, so the name falls back to the URL's
        // last segment "annual" plus ".pdf", without the query.
        assertEquals("annual.pdf", DownloadTask.downloadResponse(app, response(url, "attachment; filename*=UTF-8''r%C3%A9.pdf"), "application/pdf"));
        // The credential is stored for the exact URL and removed in finally, because
        // credentialsByUrl is static and would leak into later tests.
        HttpAuthenticator.credentialsByUrl.put(url, new Credentials("alice", "wonderland"));
        try {
            assertEquals("annual.pdf", DownloadTask.downloadResponse(app, response(url, null), "application/pdf"));
        } finally {
            HttpAuthenticator.credentialsByUrl.remove(url);
        }
        assertEquals("d-1", headers(request(1)).get("X-Kurogo-Device"));
        // Request 1 was made before any credential was stored, so it carries the device header but
        // no Authorization.
        assertNull(headers(request(1)).get("Authorization"));
        // Basic authorization is "Basic " plus the base64 of "alice:wonderland".
        assertEquals(okhttp3.Credentials.basic("alice", "wonderland"), headers(request(3)).get("Authorization"));
    }

    @Test
    public void onlyOwnSuccessfulDownloadsAreOpened() {
        // one download at a time: the receiver goes away after each completion broadcast
        DownloadTask.handleCalendarUrl(app, "http://127.0.0.1/campus/files/events.ics");
        // A failed download is not opened.
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        complete(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        DownloadTask.handleCalendarUrl(app, "http://127.0.0.1/campus/files/more.ics");
        request(2).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(2);
        // A successful download opens its content URI, which ends in the download id 2.
        assertEquals("content://downloads/all_downloads/2", shadowOf(app).getNextStartedActivity().getDataString());

        DownloadTask.handleCalendarUrl(app, "http://127.0.0.1/campus/files/other.ics");
        request(3).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast names id 99, which DownloadTask never enqueued, so nothing is opened even
        // though request 3 succeeded.
        complete(99);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered on the main looper; idling runs the receiver before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nonTextTypesLeaveThePageAndOnlyPdfAndCalendarsAreDownloaded() throws Exception {
        // The decision goes by extension: .pdf and .ics count as non-text, while a path without an
        // extension and a .txt path do not.
        assertTrue(MimeUtils.hasNonTextMimeType("/campus/files/guide.pdf"));
        assertTrue(MimeUtils.hasNonTextMimeType("/campus/files/events.ics"));
        assertFalse(MimeUtils.hasNonTextMimeType("/campus/about"));
        assertFalse(MimeUtils.hasNonTextMimeType("/campus/notes.txt"));

        SiteServer server = SiteServer.start(0);
        try {
            // A PNG served by the site is not downloaded: downloadUrl gives null and nothing is
            // enqueued.
            assertNull(DownloadTask.downloadUrl(app, "http://127.0.0.1:" + server.port() + "/campus/files/icons/home.png"));
            assertEquals(0, shadowOf(dm).getRequestCount());
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            server.stop();
        }
    }
}
