/*
 * Calls LoginHandler's static handleAction and notifyResult directly with bundles built from key
 * and value pairs. Every callback is collected into results as url and success. handleAction
 * returns whether the login goes on to the return API. Cancel ends it at once with a single false
 * result carrying the decoded failure URL. Logout is checked against prefs holding a remembered
 * login under hostTitle of the authority, plus the same key with EncryptServiceV23.TAG in front.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import app.browser.BiometricOptInDialog;
import app.settings.KurogoSettings;
import h.a.site.Site;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.login.EncryptServiceV23;

/** The login return's actions (LoginHandler.handleAction, notifyResult) that the login job rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {
    /**
     * Each entry is {url, ok} in call order, so tests index it to check which call reported what.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final LoginHandler.LoginCallback callback = (url, ok) -> results.add(new Object[] {url, ok});
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Site.homeUrl is static, so it is set again before every test.
        Site.homeUrl = "http://127.0.0.1:8642/campus/home";
        prefs = KurogoSettings.getGlobalPrefs();
    }

    static Bundle extras(String... pairs) {
        Bundle b = new Bundle();
        // Pairs run key, value, key, value; an odd count reads past the end and throws.
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        return b;
    }

    private void storeRememberedLogin() {
        String host = BiometricOptInDialog.hostTitle("campus");
        // The logout test expects both of these keys to be removed together.
        prefs.edit().putString(host, "x").putString(EncryptServiceV23.TAG + host, "y").apply();
    }

    @Test
    public void cancelEndsTheLoginWithTheFailureUrl() {
        assertFalse(LoginHandler.handleAction(true, callback,
                extras("_kgologin_action", "cancel", "_kgologin_status", "0",
                        "_kgologin_failure_url", "http%3A%2F%2Fh%2Fcampus%2Fprotected"), prefs));
        assertEquals(1, results.size());
        assertEquals("http://h/campus/protected", results.get(0)[0]);
        assertEquals(false, results.get(0)[1]);
        // a login or no action goes on to the return API, without a result yet
        assertTrue(LoginHandler.handleAction(true, callback, extras("_kgologin_action", "login"), prefs));
        assertTrue(LoginHandler.handleAction(true, callback, extras(), prefs));
        assertEquals(1, results.size());
    }

    @Test
    public void successfulLogoutForgetsTheRememberedLoginOnlyWhenAsked() {
        storeRememberedLogin();
        Bundle failed = extras("_kgologin_action", "logout", "_kgologin_status", "0", "_kgologin_authority", "campus");
        // Status 0 is a failed logout, so the login stays even though the first argument asks to
        // forget it.
        assertTrue(LoginHandler.handleAction(true, callback, failed, prefs));
        assertTrue(prefs.contains(BiometricOptInDialog.hostTitle("campus")));
        Bundle done = extras("_kgologin_action", "logout", "_kgologin_status", "1", "_kgologin_authority", "campus");
        // A successful logout with false as first argument also keeps the login.
        assertTrue(LoginHandler.handleAction(false, callback, done, prefs));
        assertTrue(prefs.contains(BiometricOptInDialog.hostTitle("campus")));

        // Only success together with true removes both keys.
        assertTrue(LoginHandler.handleAction(true, callback, done, prefs));
        assertFalse(prefs.contains(BiometricOptInDialog.hostTitle("campus")));
        assertFalse(prefs.contains(EncryptServiceV23.TAG + BiometricOptInDialog.hostTitle("campus")));
    }

    @Test
    public void notifyResultReportsTheDecodedUrlOfTheStatus() {
        // Status 1 with a success URL reports it as true; status 1 without one reports null and
        // false; no status reports the failure URL as false.
        LoginHandler.notifyResult(callback, extras("_kgologin_status", "1", "_kgologin_success_url", "http%3A%2F%2Fh%2Fok"));
        LoginHandler.notifyResult(callback, extras("_kgologin_status", "1"));
        LoginHandler.notifyResult(callback, extras("_kgologin_failure_url", "http%3A%2F%2Fh%2Ffail"));
        assertEquals("http://h/ok", results.get(0)[0]);
        assertEquals(true, results.get(0)[1]);
        assertEquals(null, results.get(1)[0]);
        assertEquals(false, results.get(1)[1]);
        assertEquals("http://h/fail", results.get(2)[0]);
        assertEquals(false, results.get(2)[1]);
    }
}
