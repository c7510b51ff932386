package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import app.AppDriver;
import app.WebEngine;
import app.browser.WebViewFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: bridge commands from pages answered through kurogo.nativeAPICallback; the page script. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobTest {

    private static String base(AppDriver app) {
        return "http://127.0.0.1:" + app.server.port() + "/campus";
    }

    /**
     * Only the most recent evaluation is kept, so an earlier answer is lost once another script
     * runs.
     */
    private static String lastScript(AppDriver app) {
        return shadowOf(app.webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeCommandsAreAnsweredToThePage() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            app.run(new String[] {"link", base(app) + "/bridge"});
            // The callback id 2 in the link comes back as the first argument, and choosing button
            // index 1 gives a null error and {"button":1}.
            app.run(new String[] {"link", "kgobridge://dialog/action?callback=2&title=Pick&buttons=Red,Green,Blue"});
            app.run(new String[] {"dialog", "1"});
            assertEquals("kurogo.nativeAPICallback(2, null, {\"button\":1})", lastScript(app));

            // An unknown command is answered with an error object and a null result under callback
            // 9, without leaving the page.
            app.run(new String[] {"link", "kgobridge://nosuchcommand/run?callback=9"});
            assertEquals("kurogo.nativeAPICallback(9, {\"code\":1,\"title\":\"Unsupported command\","
                    + "\"message\":\"Unsupported command: nosuchcommand\\/run\"}, null)", lastScript(app));
            assertEquals(base(app) + "/bridge", WebEngine.page(app.webView())[0]);
        }
    }

    @Test
    public void pageScriptSubmitIsRoutedAsAFormRequest() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            app.run(new String[] {"link", base(app) + "/media"});
            WebView web = app.webView();
            app.run(new String[] {"form", "comment=Hello+there"});

            // the form's POST reached the server, and its _kgourl_navigationparent field, read
            // from the fields the page script reported, is the page's navigation parent
            assertTrue(WebEngine.page(web)[1].contains("Last request: POST, comment \"Hello there\""));
            assertEquals("site", ((WebViewFragment) app.moduleActivity().getContentFragment()).lastNavParent);
        }
    }
}
