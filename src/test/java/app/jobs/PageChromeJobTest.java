package app.jobs;

import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;
import android.webkit.WebView;
import app.AppDriver;
import app.PageChrome;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: a page's file input answered through the system's image picker. */
@RunWith(RobolectricTestRunner.class)
public class PageChromeJobTest {

    @Test
    public void pickedImageIsHandedToThePage() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            app.run(new String[] {"link", "http://127.0.0.1:" + app.server.port() + "/campus/media"});
            // Held before the upload, since the picked image is handed to this page's web view.
            WebView web = app.webView();
            app.run(new String[] {"upload"});
            // the picker the app started answers with the picked image
            app.run(new String[] {"result", "ok", "content://media/external/images/media/12"});
            // One picked image gives an array of exactly one URI.
            assertArrayEquals(new Uri[] {Uri.parse("content://media/external/images/media/12")}, PageChrome.chosen(web));
        }
    }
}
