/*
 * Answers HTTP 401 and 407 challenges for OkHttp by choosing a stored username and password and
 * handing the work to a basic or digest authenticator from the okhttp-digest library. authenticate
 * looks up credentials first by full URL, then by a host-plus-realm key; if none fit, it opens a
 * login dialog on the current activity and gives up on the request. The dialog later calls
 * loginFromDialog with the PendingAuth holding the challenged response and route, which caches the
 * entered credentials, builds an authenticated request and sends it asynchronously.
 * onAuthDialogResponse then either shows the result or drops the cached credentials. All state is
 * static and shared, and both authenticators read the single sharedCredential, which each path
 * overwrites just before it authenticates.
 */
package app.auth;

import android.text.TextUtils;
import android.util.Log;

import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.http.HttpHeaders;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.R;
import app.browser.BasicAuthDialog;
import app.navigation.HttpAuthRunnable;
import app.navigation.PageNavigator;
import app.valrolin.NetworkAwareActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class HttpAuthenticator implements Authenticator
{
    private static final String TAG = HttpAuthenticator.class.getSimpleName();

    /**
     * Carries the challenged response and its route from showLoginDialog to the dialog, and from
     * there to loginFromDialog, which may rebuild the response and closes it when done.
     */
    public class PendingAuth
    {
        public Response response;
        public Route route;
    }


    public static DigestAuthenticator digestAuthenticator;
    /**
     * Mutable credential handed to both authenticators at construction; copying a username and
     * password into it is how a particular login is chosen, so it must be set right before each
     * authenticate call.
     */
    public static final Credentials sharedCredential = new Credentials("user", "password");
    public static final Map<String, CachingAuthenticator> authenticatorsByScheme = new ConcurrentHashMap<String, CachingAuthenticator>();
    /**
     * Keyed by the full request URL string; filled by loginFromDialog and emptied entry by entry
     * when a dialog-driven retry fails.
     */
    public static final HashMap<String, Credentials> credentialsByUrl = new HashMap<String, Credentials>();
    /**
     * Keyed by realmKey(host, realm), so the same realm name on two hosts keeps separate
     * credentials.
     */
    public static final HashMap<String, Credentials> credentialsByRealm = new HashMap<String, Credentials>();
    public static BasicAuthenticator basicAuthenticator = null;

    /**
     * URL of the last challenged request, used as the URL lookup key; cleared to an empty string
     * when a successful retry arrives with the app in the background.
     */
    public static String currentUrl;


    public static Credentials findCredential(final String url, final String realm)
    {
        /* credentialsByUrl is used if it has values for BOTH username and password,
         * if not, try credentialsByRealm.
         */
        Credentials credential = credentialsByUrl.get(url);

        if(credential == null || TextUtils.isEmpty(credential.getUserName()) || TextUtils.isEmpty(credential.getPassword()))
        {
            credential = credentialsByRealm.get(realm);
        }

        // The realm entry gets the same check, so a lookup returns either a complete pair or null;
        // for example, a realm entry with an empty user name still yields null.
        if(credential != null && !TextUtils.isEmpty(credential.getUserName()) && !TextUtils.isEmpty(credential.getPassword()))
        {
            return credential;
        }

        return null;
    }


    /**
     * Joins host and realm with a space, e.g. host "example.org" and realm "Staff" give
     * "example.org Staff"; a null realm becomes the text "null".
     */
    private static String realmKey(final String host, final String realm)
    {
        return host + " " + realm;
    }


    /**
     * Each construction replaces both static authenticators with new ones bound to
     * sharedCredential and registers them again under "basic" and "digest".
     */
    public HttpAuthenticator()
    {
        basicAuthenticator = new BasicAuthenticator(sharedCredential);
        authenticatorsByScheme.put("basic", basicAuthenticator);

        digestAuthenticator = new DigestAuthenticator(sharedCredential);
        authenticatorsByScheme.put("digest", digestAuthenticator);
    }


    /**
     * Opens the login dialog for a challenged response. challenge.realm() is read here, so callers
     * pass a response whose challenge getChallenge has already found, as authenticate does after
     * its null check.
     */
    public void showLoginDialog(Response response, Route route)
    {
        PendingAuth pendingAuth = new PendingAuth();
        pendingAuth.response = response;
        pendingAuth.route = route;

        Challenge challenge = getChallenge(response);

        // the dialog is given the host and the challenge realm
        BasicAuthDialog dialog = BasicAuthDialog.newInstance(response.request().url().host(), challenge.realm());
        dialog.callback = pendingAuth;

        // The dialog needs a fragment manager, so it is shown on whatever activity the application
        // reports as current, and the flag tells that activity a login dialog is up.
        ModuleActivity currentModule = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
        // with no activity in front there is no one to ask; the challenge goes unanswered
        if(currentModule == null)
        {
            return;
        }
        currentModule.setAuthDialogShowing(true);
        dialog.show(currentModule.getSupportFragmentManager(), BasicAuthDialog.TAG);
    }


    @Override
    public Request authenticate(Route route, Response response) throws IOException
    {
        // give up once this response is the third in its chain
        int count = 1;
        Response prior = response;

        // Counts the response plus each prior response: one earlier response gives count 2 and
        // proceeds, while two earlier responses give count 3 and the request is dropped with a
        // toast.
        while((prior = prior.priorResponse()) != null)
        {
            ++count;
        }

        if(count >= 3)
        {
            Log.w(TAG, "max retries");
            NetworkAwareActivity.showToastErrorFromCallback(R.string.generic_error_description);
            return null;
        }

        // the challenge from the response carries the realm used to look up credentials
        Challenge challenge = getChallenge(response);

        if(challenge == null)
        {
            NetworkAwareActivity.showToastErrorFromCallback(R.string.generic_error_description);
            return null;
        }

        HttpUrl url = response.request().url();

        if(url.scheme() == null)
        {
            throw new IOException();
        }

        currentUrl = url.toString();

        final Credentials credential = findCredential(currentUrl, realmKey(url.host(), challenge.realm()));

        // No stored pair: the dialog is opened, and returning null tells OkHttp to stop retrying,
        // so the caller receives the challenged response as its result.
        if(credential == null)
        {
            Log.e(TAG, "no credentials");
            showLoginDialog(response, route);
            return null;
        } 

        // The chosen pair is copied into sharedCredential, the object both authenticators read,
        // before delegating.
        sharedCredential.setUserName(credential.getUserName());
        sharedCredential.setPassword(credential.getPassword());

        Request authenticated;

        // Any scheme other than basic, compared case-insensitively, goes to the digest
        // authenticator.
        if("basic".equals(challenge.scheme().toLowerCase(Locale.ENGLISH)))
        {
            authenticated = basicAuthenticator.authenticate(route, response);
        }
        else
        {
            authenticated = digestAuthenticator.authenticate(route, response);
        }

        if(authenticated != null)
        {
            Request.Builder builder = authenticated.newBuilder();
            // Forces the retried request to the network so a cached response cannot stand in for
            // the authenticated one.
            builder.cacheControl(CacheControl.FORCE_NETWORK);
            authenticated = builder.build();
        } 
        else
        {
            // The authenticator declined to build a request, so the user is asked again through
            // the dialog.
            Log.e(TAG, "bad credentials? " + credential.getUserName());

            showLoginDialog(response, route);
        }

        return authenticated;
    }


    /**
     * Parses challenges from WWW-Authenticate for a 401 or Proxy-Authenticate for a 407 and
     * returns the first one; any other status, or a header with no parsable challenge, gives null.
     */
    public static Challenge getChallenge(Response response)
    {
        String headerLabel;
        List<Challenge> challenges;

        if(response.code() == 401)
        {
            headerLabel = "WWW-Authenticate";
            challenges = HttpHeaders.parseChallenges(response.headers(), headerLabel);
        }
        else if(response.code() == 407)
        {
            headerLabel = "Proxy-Authenticate";
            challenges = HttpHeaders.parseChallenges(response.headers(), headerLabel);
        }
        else
        {
            challenges = Collections.emptyList();
        }

        return challenges.isEmpty() ? null : challenges.get(0);
    }


    /*
     * Retries the pending request with the username and password entered in the login dialog.
     */
    public static void loginFromDialog(
            final ModuleActivity activity,
            final String username,
            final String password,
            final PendingAuth pendingAuth)
    {
        // With no usable activity the pending response is closed and nothing is retried.
        if(activity == null || activity.isFinishing())
        {
            if(pendingAuth.response != null)
            {
                pendingAuth.response.close();
            }

            return;
        }

        final Credentials credential = new Credentials(username, password);
        sharedCredential.setUserName(credential.getUserName());
        sharedCredential.setPassword(credential.getPassword());

        Challenge challenge = getChallenge(pendingAuth.response);
        // realm falls back to an empty string so it can be passed on to onAuthDialogResponse,
        // which skips removing the realm entry when it is empty.
        final String realm = ((challenge == null || challenge.realm() == null) ? "" : challenge.realm());
        final String url = pendingAuth.response.request().url().toString();
        final String challengeRealm = challenge.realm();

        // cache the credentials by url and by realm
        if(!TextUtils.isEmpty(url))
        {
            credentialsByUrl.put(url, credential);
        }

        // Stored under the same host-plus-realm key that authenticate looks up.
        if(!TextUtils.isEmpty(challengeRealm))
        {
            credentialsByRealm.put(realmKey(pendingAuth.response.request().url().host(), challengeRealm), credential);
        }

        Request auth = null;

        if(challenge.scheme() == null)
        {
            Log.e(TAG, "no scheme, need to know type");
        }
        else
        {
            // If the challenged request already carried an Authorization header, a copy of the
            // response is built around a request whose header is replaced with an empty value, so
            // the authenticator is handed a request without the earlier header value.
            if(pendingAuth.response.request().headers().get("Authorization") != null)
            {
                Request.Builder builder = pendingAuth.response.request().newBuilder();
                builder.header("Authorization", "");
                Request strippedRequest = builder.build();
                Response.Builder responseBuilder = pendingAuth.response.newBuilder();
                responseBuilder.request(strippedRequest);
                pendingAuth.response = responseBuilder.build();
            }

            try
            {
                if("basic".equals(challenge.scheme().toLowerCase(Locale.ENGLISH)))
                {
                    auth = basicAuthenticator.authenticate(pendingAuth.route, pendingAuth.response);
                }
                else
                {
                    auth = digestAuthenticator.authenticate(pendingAuth.route, pendingAuth.response);
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        if(auth != null)
        {
            // Runs on an OkHttp thread once the retried request completes.
            final Callback callback = new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e) 
                {
                    Log.e(BasicAuthDialog.TAG, "http authentication failure " + e.getMessage());
                    NetworkAwareActivity.showToastErrorFromCallback(R.string.auth_failed);

                    if(pendingAuth.response != null)
                    {
                        pendingAuth.response.close();
                    }
                }

                @Override
                public void onResponse(Call call, Response response)
                {
                    // A redirect answer to the retry is not followed here; both responses are
                    // closed and nothing is shown.
                    if(PageRequestInterceptor.isRedirectResponse(response))
                    {
                        response.close();
                        if(pendingAuth.response != null)
                        {
                            pendingAuth.response.close();
                        }

                        return;
                    }
                    onAuthDialogResponse(activity, response, realm, pendingAuth);
                }
            };

            // The retry is sent asynchronously through the client from HttpClient.getClient(), so
            // this method returns before the result is known.
            Call call = HttpClient.getClient().newCall(auth);
            call.enqueue(callback);
        }
        else
        {
            // When the challenged request had no Authorization header, failure to build a request
            // is reported to the user; otherwise only a warning is logged.
            if(pendingAuth.response.request().headers().get("Authorization") == null)
            {
                NetworkAwareActivity.showToastErrorFromCallback(R.string.generic_error_description);
                Log.e(TAG, "loginFromDialog failed");
            }
            else
            {
                Log.w(TAG, "loginFromDialog will retry with a call to the original request");
            }

            if(pendingAuth.response != null)
            {
                pendingAuth.response.close();
            }
        }
    }


    /**
     * Finishes a dialog-driven login on the OkHttp callback thread. A success is read into parts
     * and handed to HttpAuthRunnable on the UI thread together with the host and realm; a failure
     * drops the cached credentials for that URL and host-plus-realm key so the next challenge asks
     * again. The pending response is closed on every path.
     */
    static public void onAuthDialogResponse(
            final ModuleActivity activity,
            final Response response,
            final String realm,
            final PendingAuth pendingAuth
    )
    {
        if(response.isSuccessful())
        {
            // If the application is not in the foreground, the response is thrown away and
            // currentUrl is cleared.
            if(!KurogoApplication.isInForeground())
            {
                // don't process response
                Log.e(TAG, "http authentication - no activity to load response");
                response.close();

                if(pendingAuth.response != null)
                {
                    pendingAuth.response.close();
                }

                currentUrl = "";
                return;
            }

            String originalHost = response.request().url().host();

            PageNavigator.allowStateLoss = true;
            // The body is read here, before the close below, since a closed response can no longer
            // be read.
            String[] responseData = PageNavigator.readResponseParts(response);
            activity.runOnUiThread( new HttpAuthRunnable( responseData, activity, originalHost, realm ) );

            response.close();
        }
        else
        {
            Log.e(TAG, "http auth dialog response failed " + response.code() + ": " + response.message());
            response.close();

            NetworkAwareActivity.showToastErrorFromCallback(R.string.auth_failed);

            // remove credentials, they are not good
            final String url = response.request().url().toString();
            if(!TextUtils.isEmpty(url))
            {
                credentialsByUrl.remove(url);
            }
            if(!TextUtils.isEmpty(realm))
            {
                credentialsByRealm.remove(realmKey(response.request().url().host(), realm));
            }
        }

        if(pendingAuth.response != null)
        {
            pendingAuth.response.close();
        }
    }
}
