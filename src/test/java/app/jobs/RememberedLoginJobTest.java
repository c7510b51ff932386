package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.widget.TextView;
import app.AppDriver;
import app.R;
import app.WebEngine;
import app.browser.BiometricOptInDialog;
import app.browser.LoginFragment;
import app.settings.KurogoSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import welbemex.kurogo.login.EncryptServiceV23;

/**
 * Job 9: after a login on a secure device the app offers to remember it; the login token API is
 * kept encrypted with a key of the device's key store; a page that needs a sign-in then asks for
 * biometrics (or the device credential) and signs in again with the remembered login.
 */
@RunWith(RobolectricTestRunner.class)
public class RememberedLoginJobTest {
    /**
     * A fresh process before each test, so no remembered login carries over.
     */
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * Splits on single spaces; no argument may contain one.
     */
    static void run(AppDriver app, String command) throws Exception {
        app.run(command.split(" "));
    }

    /**
     * Null when no dialog shows; empty when the showing dialog has no message view.
     */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Signs alice in on a device with a finger enrolled and answers the opt-in dialog. */
    static void signInAndAnswer(AppDriver app, String answer) throws Exception {
        // A finger is enrolled before the login, since the offer comes only on a secure device.
        run(app, "device fingerprint");
        LoginJobTest.signIn(app, "alice", "wonderland");
        // The opt-in dialog is a fragment found by its tag.
        assertNotNull(app.moduleActivity().getSupportFragmentManager().findFragmentByTag(BiometricOptInDialog.TAG));
        run(app, "dialog " + answer);
        app.pump(1000);
    }

    /** The session cookie is gone (as when the app's process ends), and alice opens her account. */
    static void openProtectedWithoutSession(AppDriver app) throws Exception {
        run(app, "link " + LoginJobTest.base(app) + "/about");
        // Null: no callback is wanted for the removal.
        CookieManager.getInstance().removeAllCookies(null);
        // The protected page opens after about, now without a session cookie.
        run(app, "link " + LoginJobTest.base(app) + "/protected");
    }

    @Test
    public void rememberedLoginIsEncryptedAndSignsInAgainAfterTheChallenge() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            run(app, "device fingerprint");
            LoginJobTest.signIn(app, "alice", "wonderland");
            assertEquals(app.moduleActivity().getString(R.string.biometric_challenge_optin_prompt), dialogText());
            run(app, "dialog ok");
            app.pump(1000);

            // the opt-in hands on the login's page; the token API is kept, encrypted
            assertEquals(LoginJobTest.base(app) + "/protected", WebEngine.page(app.webView())[0]);
            String stored = KurogoSettings.getGlobalPrefs().getString(BiometricOptInDialog.hostTitle("campus"), "");
            // The stored value is present but holds no plain "logintoken" text, so the token API
            // is not kept in the clear.
            assertFalse(stored.isEmpty() || stored.contains("logintoken"));
            // Decrypting with the device's key gives the token API back.
            String tokenApi = EncryptServiceV23.decryptToken("campus");
            assertTrue(tokenApi.startsWith(LoginJobTest.base(app) + "/kurogo/logintoken.json?token="));

            openProtectedWithoutSession(app);
            // the challenge comes first; the sign-in page is not shown
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
            assertFalse(app.moduleActivity().getContentFragment() instanceof LoginFragment);
            run(app, "finger ok");
            app.pump(1000);

            String[] page = WebEngine.page(app.webView());
            assertEquals(LoginJobTest.base(app) + "/protected", page[0]);
            assertTrue(page[1].contains("Signed in as Alice Liddell (alice)."));
        }
    }

    @Test
    public void declinedOptInOrInsecureDeviceRemembersNothing() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            // no secure lock screen: no offer
            LoginJobTest.signIn(app, "alice", "wonderland");
            // No secure lock screen: no opt-in dialog.
            assertNull(app.moduleActivity().getSupportFragmentManager().findFragmentByTag(BiometricOptInDialog.TAG));
            // Back to home so the second sign-in starts from its link.
            run(app, "link " + LoginJobTest.base(app) + "/home");
            signInAndAnswer(app, "cancel");
            assertEquals(LoginJobTest.base(app) + "/protected", WebEngine.page(app.webView())[0]);
            assertFalse(KurogoSettings.getGlobalPrefs().contains(BiometricOptInDialog.hostTitle("campus")));
            // without a remembered login the protected page asks for the sign-in page, no challenge
            openProtectedWithoutSession(app);
            assertNull(ShadowBiometricPrompt.getCurrentPrompt());
            assertTrue(app.moduleActivity().getContentFragment() instanceof LoginFragment);
        }
    }

    @Test
    public void withoutAFingerTheDeviceCredentialScreenConfirms() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            signInAndAnswer(app, "ok");
            // Switched to a PIN after the opt-in, so the device credential screen answers instead
            // of a biometric prompt.
            run(app, "device pin");
            openProtectedWithoutSession(app);
            assertNull(ShadowBiometricPrompt.getCurrentPrompt());
            // The last outside intent is the system's confirm-credential screen.
            assertEquals(android.app.KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, app.outside().getAction());
            run(app, "credential ok");
            app.pump(1000);
            assertTrue(WebEngine.page(app.webView())[1].contains("Signed in as Alice Liddell (alice)."));
        }
    }

    @Test
    public void aCancelledChallengeOffersRetryAndSignOut() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            signInAndAnswer(app, "ok");
            openProtectedWithoutSession(app);
            run(app, "finger cancel");
            assertEquals(app.moduleActivity().getString(R.string.biometric_challenge_canceled_message), dialogText());
            // OK on the cancelled dialog retries the challenge.
            run(app, "dialog ok");
            // retry: the challenge again; it times out, and the user signs out of the authority
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
            run(app, "finger timeout");
            // Cancel on the timed-out dialog signs the user out.
            run(app, "dialog cancel");
            app.pump(1000);
            assertTrue(WebEngine.page(app.webView())[1].contains("Not signed in"));
            // Signing out removes the stored logout token.
            assertFalse(KurogoSettings.getGlobalPrefs().contains("logout-token-campus"));
        }
    }
}
