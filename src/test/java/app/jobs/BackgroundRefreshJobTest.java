package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.AppDriver;
import app.R;
import app.WebEngine;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.activity.ModuleActivity;

/** Job 16: a page shown from the cache is fetched again in the background; the "updated" snackbar reloads it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshJobTest {
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    private static int visits(AppDriver app) {
        Matcher m = Pattern.compile("served (\\d+) times").matcher(WebEngine.page(app.webView())[1]);
        // -1 when the page shows no count, so the checks fail on the value rather than throw.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void stalePageShownBackIsOfferedAgainWithTheSnackbar() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            String base = "http://127.0.0.1:" + app.server.port() + "/campus";
            app.run(new String[] {"link", base + "/news"});
            // The pull's copy is the one cached, so its count is the one shown later from the
            // cache.
            app.run(new String[] {"pull"}); // the page again, now cached under its address
            int shown = visits(app);
            app.run(new String[] {"link", base + "/about"});

            ModuleActivity activity = app.moduleActivity();
            activity.onBackPressed(); // news from the cache, and a fresh copy asked for behind it
            // Wait up to 60 × 50 ms = 3 s for the background fetch to bring up the snackbar.
            for (int i = 0; i < 60 && !activity.snackbar.isShown(); i++) app.pump(50);
            // The server has served the page again, but the cached copy, with its older count, is
            // still shown.
            assertEquals(shown, visits(app));
            assertTrue(activity.snackbar.isShown());
            assertEquals(activity.getString(R.string.updateScreen),
                    ((TextView) activity.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());

            app.run(new String[] {"snackbar"}); // Reload: the fresh copy is shown
            // Reload shows the fresh copy, whose count is one higher.
            assertEquals(shown + 1, visits(app));
        }
    }
}
