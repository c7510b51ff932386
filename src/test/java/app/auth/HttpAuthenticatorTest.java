/*
 * Tests HttpAuthenticator's two static credential maps, its challenge parsing and its authenticate
 * answer, with OkHttp responses built by challenged. The maps are shared across tests, so
 * noStoredCredentials empties them first. The assertions pin the lookup order and skip entries
 * without a usable password. They also pin which header belongs to each status and that three
 * challenges in a row are given up.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.burgstaller.okhttp.digest.Credentials;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How HttpAuthenticator picks credentials and answers a challenge from them. */
@RunWith(RobolectricTestRunner.class)
public class HttpAuthenticatorTest {
    static final String URL = "http://127.0.0.1:8642/campus/staff";

    @Before
    public void noStoredCredentials() {
        HttpAuthenticator.credentialsByUrl.clear();
        HttpAuthenticator.credentialsByRealm.clear();
    }

    /**
     * prior chains earlier responses, which is how the third-try test builds a run of three
     * challenges.
     */
    static Response challenged(int code, String header, String value, Response prior) {
        return new Response.Builder().request(new Request.Builder().url(URL).build()).protocol(Protocol.HTTP_1_1)
                .code(code).message("challenge").header(header, value).priorResponse(prior).build();
    }

    @Test
    public void aCompleteUrlEntryWinsElseTheRealmEntry() {
        Credentials byRealm = new Credentials("bob", "builder");
        HttpAuthenticator.credentialsByRealm.put("127.0.0.1 Campus Staff", byRealm);
        HttpAuthenticator.credentialsByUrl.put(URL, new Credentials("alice", ""));
        // The URL entry's password is empty, so the realm entry is returned instead.
        assertSame(byRealm, HttpAuthenticator.findCredential(URL, "127.0.0.1 Campus Staff"));
        Credentials byUrl = new Credentials("alice", "wonderland");
        HttpAuthenticator.credentialsByUrl.put(URL, byUrl);
        // A URL entry with a password wins over the realm entry.
        assertSame(byUrl, HttpAuthenticator.findCredential(URL, "127.0.0.1 Campus Staff"));
        HttpAuthenticator.credentialsByUrl.clear();
        HttpAuthenticator.credentialsByRealm.put("127.0.0.1 Campus Staff", new Credentials("bob", null));
        // A realm entry with a null password does not count either, so nothing is found.
        assertNull(HttpAuthenticator.findCredential(URL, "127.0.0.1 Campus Staff"));
    }

    @Test
    public void challengesComeFromTheHeaderOfTheirStatus() {
        assertEquals("Campus Staff", HttpAuthenticator.getChallenge(
                challenged(401, "WWW-Authenticate", "Basic realm=\"Campus Staff\"", null)).realm());
        assertEquals("Digest", HttpAuthenticator.getChallenge(
                challenged(407, "Proxy-Authenticate", "Digest realm=\"Proxy\", nonce=\"n\"", null)).scheme());
        // 401 reads only WWW-Authenticate and 407 only Proxy-Authenticate; a mismatched header or
        // a 200 gives null.
        assertNull(HttpAuthenticator.getChallenge(challenged(401, "Proxy-Authenticate", "Basic realm=\"x\"", null)));
        assertNull(HttpAuthenticator.getChallenge(challenged(200, "WWW-Authenticate", "Basic realm=\"x\"", null)));
    }

    @Test
    public void storedRealmCredentialsAnswerABasicChallengeUntilTheThirdTry() throws Exception {
        HttpAuthenticator.credentialsByRealm.put("127.0.0.1 Campus Staff", new Credentials("alice", "wonderland"));
        HttpAuthenticator authenticator = new HttpAuthenticator();
        Response first = challenged(401, "WWW-Authenticate", "Basic realm=\"Campus Staff\"", null);
        Request answer = authenticator.authenticate(null, first);
        assertEquals(okhttp3.Credentials.basic("alice", "wonderland"), answer.header("Authorization"));
        assertEquals("no-cache", answer.header("Cache-Control"));

        // This response plus two prior ones make three challenges, after which authenticate
        // returns null.
        Response third = challenged(401, "WWW-Authenticate", "Basic realm=\"Campus Staff\"",
                challenged(401, "WWW-Authenticate", "Basic realm=\"Campus Staff\"", first));
        assertNull(authenticator.authenticate(null, third));
    }

    @Test
    public void aChallengeWithNoActivityInFrontIsLeftUnanswered() throws Exception {
        // no stored credentials and no activity to ask them of (the app is in the background)
        assertNull(new HttpAuthenticator().authenticate(null,
                challenged(401, "WWW-Authenticate", "Basic realm=\"Campus Staff\"", null)));
    }
}
