package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import app.AppDriver;
import app.PageChrome;
import app.R;
import app.WebEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's chrome (job 14): camera capture, cancelled uploads, position prompts, video, windows. */
@RunWith(RobolectricTestRunner.class)
public class ModuleChromeClientTest {

    private static WebView openMedia(AppDriver app) throws Exception {
        // Each run call is one scripted step: a command name followed by its arguments.
        app.run(new String[] {"link", "http://127.0.0.1:" + app.server.port() + "/campus/media"});
        return app.webView();
    }

    @Test
    public void cameraCaptureAndCancelledUploads() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            WebView web = openMedia(app);
            // no camera: a cancelled pick with nothing taken before hands the page nothing
            app.run(new String[] {"upload"});
            app.run(new String[] {"result", "cancel"});
            // The page's file callback is answered even on cancel. The engine does not open a file
            // chooser again while an earlier one is unanswered.
            assertTrue(PageChrome.answered(web));
            assertNull(PageChrome.chosen(web));

            // a camera: the page's upload asks for the camera first, then offers the camera app
            app.run(new String[] {"camera"});
            app.run(new String[] {"upload"});
            // The neutral button of the upload dialog leads on to the camera permission prompt.
            app.run(new String[] {"dialog", "neutral"});
            app.run(new String[] {"permission", "allow"});
            Intent chooser = app.outside();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The camera intent is the chooser's first initial intent; the photo is written to its
            // EXTRA_OUTPUT URI.
            Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera returns no data, so the page is handed the EXTRA_OUTPUT URI itself.
            app.run(new String[] {"result", "ok"}); // the camera app wrote the photo, no data back
            assertEquals(photo, PageChrome.chosen(web)[0]);
            assertTrue(photo.toString().startsWith("content://welbemex.kurogo.FileAuthority/shared/camera_"));

            // cancelled later: the page gets the last picture again
            app.run(new String[] {"upload"});
            app.run(new String[] {"result", "cancel"});
            assertEquals(photo, PageChrome.chosen(web)[0]);
        }
    }

    @Test
    public void positionPrompts() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            WebView web = openMedia(app);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // location services off: after the alert, "Continue" denies the page
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            // With both providers off, the alert says location services are off. Turning GPS on
            // below is enough to get past that check to the permission check.
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            app.run(new String[] {"geolocate"});
            app.run(new String[] {"dialog", "cancel"});
            assertFalse(PageChrome.geolocation(web));

            // no permission: "Continue" denies the page
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            app.run(new String[] {"geolocate"});
            app.run(new String[] {"dialog", "cancel"});
            assertFalse(PageChrome.geolocation(web));

            // with the permission the page is allowed at once
            app.run(new String[] {"location", "42.1", "-71.2"});
            app.run(new String[] {"geolocate"});
            assertTrue(PageChrome.geolocation(web));
        }
    }

    @Test
    public void fullScreenVideoAndWindowsCloseOnBack() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            WebView web = openMedia(app);
            // The page is recorded here so the last check can show that closing the window leaves
            // it unchanged.
            String page = WebEngine.page(web)[0];
            app.run(new String[] {"video"});
            View container = app.moduleActivity().findViewById(R.id.customViewContainer);
            assertEquals(View.VISIBLE, container.getVisibility());
            // While the video is full screen, its container replaces the content frame and the
            // action bar is hidden.
            assertEquals(View.GONE, app.moduleActivity().findViewById(R.id.content_frame).getVisibility());
            assertFalse(app.moduleActivity().getSupportActionBar().isShowing());
            app.run(new String[] {"back"});
            assertEquals(View.GONE, container.getVisibility());
            assertEquals(View.VISIBLE, app.moduleActivity().findViewById(R.id.content_frame).getVisibility());

            // the app's web views allow several windows: the engine asks the app for one, shown over the page
            app.run(new String[] {"popup", "0"});
            assertEquals(1, PageChrome.windows(web).size());
            assertTrue(PageChrome.windows(web).get(0).endsWith("/campus/about \"About\""));
            // the window's video goes full screen, then the engine ends it: the action bar comes back
            WebView window = (WebView) web.getChildAt(web.getChildCount() - 1);
            PageChrome.video(window);
            assertFalse(app.moduleActivity().getSupportActionBar().isShowing());
            // Called directly on the window's chrome client, as the engine would call it.
            shadowOf(window).getWebChromeClient().onHideCustomView();
            assertTrue(app.moduleActivity().getSupportActionBar().isShowing());
            app.run(new String[] {"back"}); // closes the window, the page stays
            assertTrue(PageChrome.windows(web).isEmpty());
            assertEquals(page, WebEngine.page(app.webView())[0]);
        }
    }
}
