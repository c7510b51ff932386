/*
 * Remembers a login for the authority "campus" by running EncryptServiceV23 on a token API URL. It
 * then checks that PageLoadRunnable.rememberedLogin turns a login URL for that authority into a
 * sign-in URL carrying the token API as _kgologin_return_api, and gives null for any other URL.
 */
package app.valrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import app.DeviceKeyStore;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import h.a.site.Site;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import welbemex.kurogo.login.EncryptServiceV23;

/** A confirmed login URL signs in with the login remembered for its authority, and only then. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadRunnableTest {
    @Test
    public void onlyALoginUrlWithARememberedLoginSignsInWithIt() {
        DeviceKeyStore.install();
        Site.homeUrl = "http://127.0.0.1:8642/campus/home";
        Context app = RuntimeEnvironment.getApplication();
        String tokenApi = "http://127.0.0.1:8642/campus/kurogo/logintoken.json?token=t1";
        EncryptServiceV23 service = Robolectric.buildService(EncryptServiceV23.class).create().get();
        service.onHandleIntent(EncryptServiceV23.createIntent(app, "campus", tokenApi));

        String login = "http://127.0.0.1:8642/campus/login?_kgologin_action=login&_kgologin_authority=campus"
                + "&_kgologin_from_url=http%3A%2F%2F127.0.0.1%3A8642%2Fcampus%2Fprotected";
        KgoUrlAlias signIn = KgoUrlCreator.INSTANCE.create(PageLoadRunnable.rememberedLogin(login));
        assertEquals(tokenApi, signIn.getQueryValue("_kgologin_return_api"));
        // The from URL comes back decoded from the percent-encoded query value.
        assertEquals("http://127.0.0.1:8642/campus/protected", signIn.getQueryValue("_kgologin_from_url"));

        // not a login URL; nothing remembered for the authority
        assertNull(PageLoadRunnable.rememberedLogin("http://127.0.0.1:8642/campus/about"));
        // Only the authority parameter contains "=campus" (the from URL is encoded as
        // "%2Fcampus"), so this changes just the authority to "downtown".
        assertNull(PageLoadRunnable.rememberedLogin(login.replace("=campus", "=downtown")));
    }
}
