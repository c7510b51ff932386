/*
 * Builds return-API JSON as text with result(), reads it through LoginResult, and applies it with
 * the LoginPersistorImpl singleton. The completion callback is awaited by pumping the main looper.
 * A login is expected to store the logout token in the global prefs and to store the lock timeout
 * and authority in the "app_lock" prefs. A logout flagged clearSessionData is expected to remove
 * those entries and to clear cookies before its callback runs.
 */
package h.a.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import app.settings.KurogoSettings;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A login return API result as LoginResult reads it and LoginPersistorImpl applies it. */
@RunWith(RobolectricTestRunner.class)
public class LoginPersistorImplTest {
    static final String SITE = "http://127.0.0.1:8642/campus";

    /**
     * The token and flags go into the JSON unquoted, so callers pass a quoted string or the
     * literal null, and flag items such as "\"clearSessionData\"".
     */
    static LoginResult result(String action, String token, long lock, String flags) {
        return new LoginResult("{\"response\": {\"action\": \"" + action + "\", \"success\": true, \"authority\": \"campus\","
                + " \"returnURL\": \"" + SITE + "/protected\", \"tokenAPI\": null, \"logoutTokenURL\": " + token + ","
                + " \"appLockTimeout\": " + lock + ", \"flags\": [" + flags + "]}, \"error\": null}");
    }

    static SharedPreferences lock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_lock", Context.MODE_PRIVATE);
    }

    /** Applies the result and runs the app's main looper until its callback came; returns the cookies then. */
    static String apply(LoginResult result) throws Exception {
        // The sentinel tells a callback that never ran apart from one that saw no cookies, where
        // getCookie yields null.
        AtomicReference<String> cookiesAtCallback = new AtomicReference<>("not called");
        LoginPersistorImpl.INSTANCE.handleLoginResult(result, () -> {
            cookiesAtCallback.set(CookieManager.getInstance().getCookie(SITE));
            return kotlin.Unit.INSTANCE;
        });
        // At most 100 rounds, each running what was posted to the main looper and then waiting 10
        // ms, about a second in all; if no callback comes, the sentinel is returned and the test's
        // assertion fails.
        for (int i = 0; i < 100 && "not called".equals(cookiesAtCallback.get()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return cookiesAtCallback.get();
    }

    @Test
    public void readsTheResponseUnderTheNamesTheAppUses() {
        LoginResult login = result("login", "\"" + SITE + "/kurogo/logout.json?token=t\"", 60000, "");
        assertEquals("login", login.action);
        assertTrue(login.success);
        assertEquals("campus", login.authority);
        assertEquals(SITE + "/protected", login.returnUrl);
        assertNull(login.tokenApi);
        assertEquals(SITE + "/kurogo/logout.json?token=t", login.logoutTokenUrl);
        // appLockTimeout is read as a Long.
        assertEquals(Long.valueOf(60000), login.appLockTimeout);
        // An empty flags array reads as an empty list.
        assertEquals(List.of(), login.flags);
        // Text that is not JSON leaves the fields null rather than throwing.
        LoginResult unreadable = new LoginResult("<html>");
        assertNull(unreadable.action);
        assertNull(unreadable.success);
    }

    @Test
    public void loginKeepsTheLogoutTokenAndLockLogoutClearsThemAndTheCookiesFirst() throws Exception {
        CookieManager.getInstance().setCookie(SITE, "kgosession=s1; Path=/campus");
        // The session cookie is still set when the login callback runs, read back without its Path
        // attribute.
        assertEquals("kgosession=s1", apply(result("login", "\"" + SITE + "/kurogo/logout.json?token=t\"", 60000, "")));
        SharedPreferences prefs = KurogoSettings.getGlobalPrefs();
        assertEquals(SITE + "/kurogo/logout.json?token=t", prefs.getString("logout-token-campus", null));
        assertEquals(60000, lock().getLong("app-lock-timeout-campus", 0));
        assertTrue(lock().getStringSet("app-lock-kgoAuthorities", null).contains("campus"));

        // Null cookies at callback time show that the logout cleared them before calling back.
        assertNull(apply(result("logout", "null", 0, "\"clearSessionData\"")));
        assertFalse(prefs.contains("logout-token-campus"));
        assertFalse(lock().contains("app-lock-timeout-campus"));
        // The authority set stays in the prefs but no longer contains "campus".
        assertFalse(lock().getStringSet("app-lock-kgoAuthorities", null).contains("campus"));
    }
}
