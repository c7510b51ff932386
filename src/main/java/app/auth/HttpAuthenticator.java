package app.auth;

import android.text.TextUtils;
import android.util.Log;

import i.a0;
import i.b_2;
import i.d0;
import i.d_2;
import i.e_2;
import i.f_2;
import i.g0;
import i.h_2;
import i.u;
import i.z;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.StringResources;
import app.browser.BasicAuthDialog;
import app.navigation.HttpAuthRunnable;
import app.navigation.PageNavigator;
import app.valrolin.NetworkAwareActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Credentials live in static maps, so they are shared by every instance and kept for the whole
 * process.
 */
public class HttpAuthenticator implements b_2
{
    public class PendingAuth
    {
        public d0 response;
        public g0 request;
    }


    public static f.b.a.c.c digestAuthenticator;
    /**
     * A single credential object is handed to both scheme authenticators; its fields are
     * overwritten before each authentication, so concurrent logins can interleave.
     */
    public static final f.b.a.c.b_2 sharedCredential = new f.b.a.c.b_2("user", "password");
    public static final Map<String, f.b.a.c.a> authenticatorsByScheme = new ConcurrentHashMap<String, f.b.a.c.a>();
    public static final HashMap<String, f.b.a.c.b_2> credentialsByUrl = new HashMap<String, f.b.a.c.b_2>();
    public static final HashMap<String, f.b.a.c.b_2> credentialsByRealm = new HashMap<String, f.b.a.c.b_2>();
    public static f.b.a.b.a basicAuthenticator = null;

    public static String currentUrl;


    /**
     * The URL entry wins only when both username and password are non-empty; otherwise the realm
     * entry is tried under the same rule, and null means nothing usable was found.
     */
    public static f.b.a.c.b_2 findCredential(final String url, final String realm)
    {
        /* credentialsByUrl is used if it has values for BOTH username and password,
         * if not, try credentialsByRealm.
         */
        f.b.a.c.b_2 credential = credentialsByUrl.get(url);

        if(credential == null || TextUtils.isEmpty(credential.a) || TextUtils.isEmpty(credential.b))
        {
            credential = credentialsByRealm.get(realm);
        }

        if(credential != null && !TextUtils.isEmpty(credential.a) && !TextUtils.isEmpty(credential.b))
        {
            return credential;
        }

        return null;
    }


    /**
     * The key is host, a space, then realm, for example "example.org Staff" for host example.org
     * and realm Staff.
     */
    private static String realmKey(final String host, final String realm)
    {
        return host + " " + realm;
    }


    /**
     * Each construction replaces the static authenticators, so the most recently built instance
     * decides what every caller uses.
     */
    public HttpAuthenticator()
    {
        basicAuthenticator = new f.b.a.b.a(sharedCredential);
        authenticatorsByScheme.put("basic", basicAuthenticator);

        digestAuthenticator = new f.b.a.c.c(sharedCredential);
        authenticatorsByScheme.put("digest", digestAuthenticator);
    }


    public void showLoginDialog(d0 response, g0 request)
    {
        PendingAuth pendingAuth = new PendingAuth();
        pendingAuth.response = response;
        pendingAuth.request = request;

        h_2 challenge = getChallenge(response);

        // the dialog is given the host and the challenge realm
        BasicAuthDialog dialog = BasicAuthDialog.newInstance(response.e.a_4.d, challenge.a());
        dialog.callback = pendingAuth;

        ModuleActivity currentModule = KurogoApplication.instance.getCurrentActivity();
        dialog.a(currentModule.getSupportFragmentManager(), BasicAuthDialog.TAG);
    }


    @Override
    public a0 a(g0 route, d0 response) throws IOException
    {
        // give up once this response is the third in its chain
        int count = 1;
        d0 dresponse = response;

        while((dresponse = dresponse.n) != null)
        {
            ++count;
        }

        if(count >= 3)
        {
            Log.w("h.a.m.d", "max retries");
            NetworkAwareActivity.showToastErrorFromCallback(StringResources.generic_error_description);
            return null;
        }

        // the challenge from the response carries the realm used to look up credentials
        h_2 challenge = getChallenge(response);

        if(challenge == null)
        {
            NetworkAwareActivity.showToastErrorFromCallback(StringResources.generic_error_description);
            return null;
        }

        // A URL with a missing component is treated as an I/O failure rather than a silent null.
        u url = response.e.a_4;

        if(url.a_4 == null)
        {
            throw new IOException();
        }

        currentUrl = url.i_3;

        final f.b.a.c.b_2 credential = findCredential(currentUrl, realmKey(url.d, challenge.a()));

        if(credential == null)
        {
            Log.e("h.a.m.d", "no credentials");
            showLoginDialog(response, route);
            return null;
        } 

        // The found credential is copied into the shared object because the authenticators read
        // only that object.
        sharedCredential.a = credential.a;
        sharedCredential.b = credential.b;

        a0 authenticated;

        // Any scheme other than basic, compared case-insensitively, is handled as digest.
        if("basic".equals(challenge.a.toLowerCase(Locale.ENGLISH)))
        {
            authenticated = basicAuthenticator.a(route, response);
        }
        else
        {
            authenticated = digestAuthenticator.a(route, response);
        }

        if(authenticated != null)
        {
            a0.a builder = new a0.a(authenticated);
            // The built request is given a fixed cache control setting before it is returned.
            builder.a(d_2.n);
            authenticated = builder.a();
        } 
        else
        {
            Log.e("h.a.m.d", "bad credentials? " + credential.a);

            // A rejected build returns null, which stops the retry, and the login dialog is shown
            // instead.
            showLoginDialog(response, route);
        }

        return authenticated;
    }


    public static h_2 getChallenge(d0 response)
    {
        String headerLabel;
        List<h_2> challenges;

        if(response.g == 401)
        {
            headerLabel = "WWW-Authenticate";
            challenges = i.j0.f.e_2.a(response.j, headerLabel);
        }
        else if(response.g == 407)
        {
            headerLabel = "Proxy-Authenticate";
            challenges = i.j0.f.e_2.a(response.j, headerLabel);
        }
        else
        {
            challenges = Collections.emptyList();
        }

        // Only the first challenge is used, and a status other than 401 or 407 always yields null.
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
        // Without a live activity the pending response is closed and nothing is retried.
        if(activity == null || activity.isFinishing())
        {
            if(pendingAuth.response != null)
            {
                pendingAuth.response.close();
            }

            return;
        }

        final f.b.a.c.b_2 credential = new f.b.a.c.b_2(username, password);
        sharedCredential.a = credential.a;
        sharedCredential.b = credential.b;

        h_2 challenge = getChallenge(pendingAuth.response);
        final String host = ((challenge == null || challenge.a() == null) ? "" : challenge.a());
        final String realm = host;
        final String url = pendingAuth.response.e.a_4.i_3;
        final String scheme = challenge.a();

        // cache the credentials by url and by realm
        if(!TextUtils.isEmpty(url))
        {
            credentialsByUrl.put(url, credential);
        }

        if(!TextUtils.isEmpty(scheme))
        {
            credentialsByRealm.put(realmKey(pendingAuth.response.e.a_4.d, scheme), credential);
        }

        a0 auth = null;

        if(challenge.a == null)
        {
            Log.e("h.a.m.d", "no scheme, need to know type");
        }
        else
        {
            // An Authorization header from an earlier attempt is emptied on a rebuilt request, and
            // the pending response is rebuilt to point at it, so the new credentials are applied
            // cleanly.
            if(pendingAuth.response.e.c_3.a("Authorization") != null)
            {
                a0.a builder = pendingAuth.response.e.c();
                builder.c.c("Authorization", "");
                a0 strippedRequest = builder.a();
                d0.a responseBuilder = pendingAuth.response.o();
                responseBuilder.a_4 = strippedRequest;
                pendingAuth.response = responseBuilder.a();
            }

            try
            {
                if("basic".equals(challenge.a.toLowerCase(Locale.ENGLISH)))
                {
                    auth = basicAuthenticator.a(pendingAuth.request, pendingAuth.response);
                }
                else
                {
                    auth = digestAuthenticator.a(pendingAuth.request, pendingAuth.response);
                }
            }
            catch (IOException e1)
            {
                Log.e("h.a.m.d", e1.getMessage());
                e1.printStackTrace();
            }
        }

        // The retried request runs asynchronously; each callback path closes the pending response.
        if(auth != null)
        {
            final f_2 callback = new f_2()
            {
                @Override
                public void a(e_2 call, IOException e) 
                {
                    Log.e(BasicAuthDialog.TAG, "http authentication failure " + e.getMessage());
                    NetworkAwareActivity.showToastErrorFromCallback(StringResources.auth_failed);

                    if(pendingAuth.response != null)
                    {
                        pendingAuth.response.close();
                    }
                }

                @Override
                public void a(e_2 call, d0 response)
                {
                    // A redirect ends the flow here without showing any result.
                    if(ResponseUtils.isRedirectResponse(response))
                    {
                        if(pendingAuth.response != null)
                        {
                            pendingAuth.response.close();
                        }

                        return;
                    }
                    onAuthDialogResponse(activity, response, realm, pendingAuth);
                }
            };

            z call = (z)HttpClientHolder.getClient().a(auth);
            call.a(callback);
        }
        else
        {
            if(pendingAuth.response.e.c_3.a("Authorization") == null)
            {
                NetworkAwareActivity.showToastErrorFromCallback(StringResources.generic_error_description);
                Log.e("h.a.m.d", "loginFromDialog failed");
            }
            else
            {
                Log.w("h.a.m.d", "loginFromDialog will retry with a call to the original request");
            }

            if(pendingAuth.response != null)
            {
                pendingAuth.response.close();
            }
        }
    }


    static public void onAuthDialogResponse(
            final ModuleActivity activity,
            final d0 response,
            final String realm,
            final PendingAuth pendingAuth
    )
    {
        // On success the body is read before the response is closed, and the page is loaded on the
        // UI thread.
        if(response.n())
        {
            if(!KurogoApplication.hasCurrentActivity())
            {
                // don't process response
                Log.e("h.a.m.d", "http authentication - no activity to load response");

                if(pendingAuth.response != null)
                {
                    pendingAuth.response.close();
                }

                currentUrl = "";
                return;
            }

            String originalHost = response.e.a_4.d;

            // State loss is allowed because the page may load after the activity has saved its
            // state.
            PageNavigator.allowStateLoss = true;
            String[] responseData = PageNavigator.readResponseParts(response);
            activity.runOnUiThread( new HttpAuthRunnable( responseData, activity, originalHost, realm ) );

            response.close();
        }
        else
        {
            Log.e("h.a.m.d", "http auth dialog response failed " + response.g + ": " + response.h);

            NetworkAwareActivity.showToastErrorFromCallback(StringResources.auth_failed);

            // remove credentials, they are not good
            final String url = response.e.a_4.i_3;
            if(!TextUtils.isEmpty(url))
            {
                credentialsByUrl.remove(url);
            }
            if(!TextUtils.isEmpty(realm))
            {
                credentialsByRealm.remove(realmKey(response.e.a_4.d, realm));
            }
        }

        // This also runs after the success and failure branches, so the pending response is closed
        // whichever way the retry ended.
        if(pendingAuth.response != null)
        {
            pendingAuth.response.close();
        }
    }
}
