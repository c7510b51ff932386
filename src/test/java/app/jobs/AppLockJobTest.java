package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import app.R;
import app.WebEngine;
import app.browser.ObscureScreenDialog;
import app.settings.KurogoSettings;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Job 10: after a sign-in whose result asks for an app lock, the app locks once it has been in the
 * background for that long; coming back, a cover hides the page and biometrics (or the device
 * credential) unlock it; a failed challenge offers retry or sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {
    /**
     * alice's app lock, shortened in a copy of the site's data (the server's part); longer than
     * the 1.5 s each driver command runs the app.
     */
    public static final long LOCK_MS = 3000;

    @Before
    public void shortLock() throws Exception {
        AppDriver.newProcess();
        // The whole site tree is copied, so the timeout can be shortened without touching
        // stubs/site.
        Path copy = Files.createTempDirectory("site");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/site"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Files.walk lists a directory before its contents, so each parent exists before
                // its files are copied.
                Path to = copy.resolve(Paths.get("stubs/site").relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        Path users = copy.resolve("users.json");
        String text = new String(Files.readAllBytes(users), StandardCharsets.UTF_8);
        // Only the exact text "appLockTimeout": 60000 is replaced. If users.json words it
        // differently, the lock stays 60 s and the lock tests fail.
        Files.write(users, text.replace("\"appLockTimeout\": 60000", "\"appLockTimeout\": " + LOCK_MS).getBytes(StandardCharsets.UTF_8));
        // The server reads its data from site.data. It is cleared after each test, so others use
        // stubs/site.
        System.setProperty("site.data", copy.toString());
    }

    @After
    public void realData() {
        System.clearProperty("site.data");
    }

    static void run(AppDriver app, String command) throws Exception {
        app.run(command.split(" "));
    }

    public static boolean covered(AppDriver app) {
        ObscureScreenDialog cover = ObscureScreenDialog.Companion.findDialog(app.moduleActivity());
        // A dialog that is found but not added does not cover the page.
        return cover != null && cover.isAdded();
    }

    /** alice signs in (declining to be remembered) on a device with a finger enrolled. */
    public static void signIn(AppDriver app, String user, String password) throws Exception {
        run(app, "device fingerprint");
        LoginJobTest.signIn(app, user, password);
        run(app, "dialog cancel");
        // Leave the sign-in result for another page, so the test can check that unlocking brings
        // this page back.
        run(app, "link " + LoginJobTest.base(app) + "/about");
    }

    /** The user leaves the app for the given time and comes back. */
    public static void away(AppDriver app, long millis) throws Exception {
        run(app, "home");
        app.pump(millis);
        run(app, "reopen");
        // Gives the resumed app time to show the cover and the prompt.
        app.pump(1000);
    }

    @Test
    public void lockEngagesAfterTheDelayAndUnlockRestoresThePage() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            signIn(app, "alice", "wonderland");
            String about = LoginJobTest.base(app) + "/about";

            // A stay of 0 ms is under LOCK_MS, so neither cover nor prompt appears.
            away(app, 0);
            assertFalse(covered(app));
            assertNull(ShadowBiometricPrompt.getCurrentPrompt());

            // LOCK_MS + 1000 = 4000 ms, past the 3000 ms lock.
            away(app, LOCK_MS + 1000);
            assertTrue(covered(app));
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
            run(app, "finger ok");
            assertFalse(covered(app));
            assertEquals(about, WebEngine.page(app.webView())[0]);

            // a failed challenge: retry, then sign out
            away(app, LOCK_MS + 1000);
            run(app, "finger cancel");
            assertEquals(app.moduleActivity().getString(R.string.biometric_challenge_canceled_message),
                    RememberedLoginJobTest.dialogText());
            run(app, "dialog ok");
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
            run(app, "finger timeout");
            // Declining the retry signs the user out: the cover goes, the site page shows "Not
            // signed in" and the logout token is removed.
            run(app, "dialog cancel");
            // Gives the sign-out page time to load.
            app.pump(1500);
            assertFalse(covered(app));
            String[] page = WebEngine.page(app.webView());
            assertTrue(page[0].startsWith(LoginJobTest.base(app)));
            assertTrue(page[1].contains("Not signed in"));
            assertFalse(KurogoSettings.getGlobalPrefs().contains("logout-token-campus"));
        }
    }
}
