/*
 * Sends the hello request and copies its JSON reply into app-wide settings and site state.
 * requestHello keeps the context weakly and fetches the hello URL. onResponse drops null and 504
 * responses, then passes the rest to handleHelloResponse, which reads the body and gives it with
 * this request to the parser. handle copies the version, the app, root and home URLs, the
 * authority, the auth-failure URL, the messaging module id and the capability flags into static
 * stores. The public static flags helloInFlight and helloDeferred record whether a hello is
 * unanswered or had its response dropped in the background.
 */
package app.auth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import app.R;
import app.settings.KurogoSettings;
import app.error.ErrorHandler;
import app.browser.SplashFragment;
import app.site.LocationSettings;
import h.a.site.Site;
import app.util.MimeUtils;
import app.util.WebUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * The hello request, whose response carries the server configuration (URLs, authority, modules and capabilities).
 */
public class HelloRequest extends ServerRequest {

    private static final String TAG = HelloRequest.class.getSimpleName();

    /**
     * Cleared on every path through handleHelloResponse and again in onResponse, so while set it
     * marks a hello whose response has not been handled.
     */
    public static volatile boolean helloInFlight = false;
    /**
     * Set only when a response arrives in the background and is closed unread. The
     * location-required and successful paths clear it; the I/O-failure and other-status paths
     * leave it as it was.
     */
    public static volatile boolean helloDeferred = false;
    // whether the content fragment may be looked up while handling the response
    public boolean allowFragmentLookup = true;

    /**
     * The URL is built from the kurogo module and the hello page. A parser is created only when
     * the superclass has not already supplied one.
     */
    public HelloRequest() {
        super("kurogo", "hello");
        if (parser == null) {
            parser = new ResponseParser();
        }
    }

    /**
     * @param context Context instance to use for the HTTP client
     * @return response from hello request
     */
    public Response requestHello(Context context) {
        // Stored weakly so a pending request does not keep an activity alive; getContentFragment
        // and the failure branch of handleHelloResponse read it back and must cope with it being
        // cleared.
        contextRef = new WeakReference<>(context);
        return HttpClient.fetchUrl(context, getUrl());
    }

    // Returns the content fragment of the request's activity, or of the current activity.
    public Fragment getContentFragment() {

        // With the app in the background, or with lookups turned off, null is returned, which
        // sends both location-required paths in handleHelloResponse to their fallbacks.
        if (!KurogoApplication.isInForeground() || !allowFragmentLookup) {
            return null;
        }

        Context c = contextRef.get();

        // The request's own context wins; the current activity is used when that context is not a
        // ModuleActivity or has been collected, since a cleared reference yields null and fails
        // the instanceof test.
        if (c instanceof ModuleActivity) {
            return ((ModuleActivity) c).getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
        } else if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
            return KurogoApplication.instance.getCurrentActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
        }

        return null;
    }

    @Override
    public boolean handle(JsonNode node) {
        // Each key is applied only when present and not JSON null, so a partial reply leaves
        // earlier values in place; only a null node makes this return false.
        if (node != null) {

            JsonNode version = node.get("version");
            if (version != null && !version.isNull()) {
                String savedVersion = version.asText();
                KurogoSettings.setAppVersion(savedVersion);
            }

            JsonNode appUrl = node.get("appURL");
            if (appUrl != null && !appUrl.isNull()) {
                String savedAppUrl = appUrl.asText();
                KurogoSettings.setAppUrl(savedAppUrl);
            }

            JsonNode rootUrl = node.get("rootURL");
            if (rootUrl != null && !rootUrl.isNull()) {
                String savedRootUrl = rootUrl.asText();
                savedRootUrl = WebUtils.trimTrailingChars(savedRootUrl, "/");

                // appURL from this same reply was stored just above, so an app URL is derived from
                // the root only when getAppUrl still reports null: the root's scheme, "://" and
                // what MimeUtils.getHostWithPort gives for it.
                if (KurogoSettings.getAppUrl() == null) {
                    // A parse failure here is only logged; the app URL stays unset and the rest of
                    // the reply is still applied.
                    try {
                        Uri rootUri = Uri.parse(savedRootUrl);
                        String computedAppUrl = rootUri.getScheme() + "://" + MimeUtils.getHostWithPort(rootUri);
                        KurogoSettings.setAppUrl(computedAppUrl);
                        Log.d(TAG, "App URL not provided in hello response. Set app URL to: " + computedAppUrl);
                    } catch (Exception e) {
                        Log.d(TAG, "Error setting app URL: " + e.getMessage());
                    }
                }
                // A failure to set the base URL is logged and does not stop the fields that
                // follow.
                try {
                    Site.setBaseUrl(savedRootUrl);
                } catch (Exception e) {
                    Log.d(TAG, "Exception in Hello parseResponse: " + e.getMessage());
                }

                Log.d(TAG, "Hello rootURL: " + savedRootUrl);
            }

            JsonNode homeUrl = node.get("homeURL");
            if (homeUrl != null && !homeUrl.isNull()) {
                String savedHomeUrl = homeUrl.asText();
                Site.setHomeUrl(savedHomeUrl);
            }

            JsonNode authority = node.get("authority");
            if (authority != null && !authority.isNull()) {
                Site.authority = authority.asText();
                Log.d(TAG, "Authority: " + Site.authority);
            }

            JsonNode authfailedUrl = node.get("authfailedURL");
            if (authfailedUrl != null && !authfailedUrl.isNull()) {
                Site.authFailedUrl = authfailedUrl.asText();
            }

            // Only modules whose parentId is kurogo_messaging or modo_notifications matter. Each
            // such module with a non-empty id overwrites the messaging module id, so with two
            // matches the later one in the array wins.
            JsonNode modules = node.get("modules");
            if (modules != null && !modules.isNull()) {
                Iterator<JsonNode> it = modules.elements();
                String modId = null;
                String parentId = null;
                while (it.hasNext()) {
                    // Reset for each element so an id or parent from the previous module cannot
                    // carry over into one that lacks the field.
                    modId = null;
                    parentId = null;
                    JsonNode moduleNode = it.next();
                    if (moduleNode != null && !moduleNode.isNull()) {
                        JsonNode idNode = moduleNode.get("id");
                        if (idNode != null && !idNode.isNull()) {
                            modId = idNode.asText();
                        }

                        JsonNode parentIdNode = moduleNode.get("parentId");
                        if (parentIdNode != null && !parentIdNode.isNull()) {
                            parentId = parentIdNode.asText();
                        }

                        if (parentId != null && !TextUtils.isEmpty(modId)) {
                            if (parentId.equals("kurogo_messaging") || parentId.equals("modo_notifications")) {
                                Site.setMessagingModuleId(modId);
                            }
                        }
                    }
                }
            }

            JsonNode capabilities = node.get("capabilities");
            if (capabilities != null && !capabilities.isNull()) {
                JsonNode geolocation = capabilities.get("continuous-geolocation");
                if (geolocation != null && !geolocation.isNull()) {
                    // Jackson's asBoolean gives true for a JSON true, for the text "true" or for a
                    // non-zero number; anything else turns continuous geolocation off.
                    LocationSettings.setContinuousGeolocation(geolocation.asBoolean());
                }

                JsonNode outboundAnalytics = capabilities.get("outbound-links");
                if (outboundAnalytics != null && !outboundAnalytics.isNull()) {
                    String analytics = outboundAnalytics.asText();
                    KurogoSettings.setExternalLinkAnalytics(analytics);
                }
            }
            // True for any non-null node, even one that had none of the expected keys.
            return true;
        }
        return false;
    }

    // Handles a hello response; returns true when a successful response was processed.
    public boolean handleHelloResponse(Response response) {

        // A response that arrives in the background is closed unread and marked deferred, so no
        // settings change and no UI is touched while the app is hidden.
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "app is in bg, dropping hello response");
            response.close();
            helloDeferred = true;
            helloInFlight = false;
            return false;
        }

        // Status 9 is handled as "location needed": a showing splash fragment asks for permission;
        // otherwise SplashFragment.fetchSite runs with the current activity. Both flags are
        // cleared.
        if (!response.isSuccessful() && response.code() == 9) {
            Log.w(TAG, "Completing hello requires location");
            Fragment f = this.getContentFragment();
            if (f != null && SplashFragment.TAG.equals(f.getTag())) {
                ((SplashFragment) f).requestLocationPermission();
            } else {
                Log.w(TAG, "got a splash fragment? " + (f != null));
                SplashFragment.fetchSite((ModuleActivity) KurogoApplication.instance.getCurrentActivity());
            }
            if (response.body() != null) {
                response.close();
            }
            helloDeferred = false;
            helloInFlight = false;
            return false;
        } else if (response.isSuccessful()) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                String body;
                try {
                    // string() reads the whole body into memory and closes it. On an I/O failure
                    // helloInFlight is cleared but helloDeferred is left as it was.
                    body = responseBody.string();
                } catch (IOException e) {
                    helloInFlight = false;
                    e.printStackTrace();
                    Log.e(TAG, "hello response body is bad");
                    response.close();
                    return false;
                }

                // The parser decides success. On failure its error picks the reaction, but only
                // while allowFragmentLookup is on; otherwise the error is just logged.
                if (!parser.parseResponse(body, this)) {
                    ErrorHandler error = parser.error;
                    Log.e(TAG, "Error parsing hello" + error.message);

                    if (allowFragmentLookup) {
                        // A code-9 parse error returns early only when the splash fragment is
                        // showing; with any other fragment it falls through, and the method goes
                        // on to return true.
                        if (9 == error.code) {
                            Log.w(TAG, "Parse error, hello requires location");
                            Fragment f = this.getContentFragment();
                            if (f != null && SplashFragment.TAG.equals(f.getTag())) {
                                helloInFlight = false;
                                ((SplashFragment) f).requestLocationPermission();
                                return false;
                            }
                        } else if (!Site.siteTags.isEmpty()) {
                            for (Site.SiteTag splash : Site.siteTags) {
                                ((SplashFragment) splash).handleSiteChangeError(error);
                            }
                        }
                    }
                } else {
                    // The device header is stored only when no site hash exists yet, so a later
                    // hello never replaces a hash already held.
                    if (TextUtils.isEmpty(Site.lastSiteHash)) {
                        String header = response.headers().get("X-Kurogo-Device");
                        Site.lastSiteHash = header;
                    }
                    Site.saveSiteInfo();
                }
            }

            if (response.body() != null) {
                response.close();
            }
            helloInFlight = false;
            helloDeferred = false;

            // Reached for every successful HTTP status, including a missing body or a parse error,
            // except the code-9 early return above.
            return true;
        } else {
            // Any other status is a failed site load: the response is closed and the site-switch
            // alert is posted to the UI thread of the request's activity. If that activity has
            // been collected, no alert appears.
            Log.w(TAG, "response was not successful: " + response.code());
            response.close();
            // this hello is over: the alert's OK sends the next one
            helloInFlight = false;
            if (contextRef != null) {
                AppCompatActivity context = (AppCompatActivity) contextRef.get();
                if (context != null) {
                    context.runOnUiThread(new SiteSwitchErrorRunnable(this, context));
                }
            }
        }
        return false;
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // Null and 504 responses stop here, with helloInFlight left untouched; isNullOrTimeout has
        // already closed a 504.
        if (PageRequestInterceptor.isNullOrTimeout(response)) {
            return;
        }

        handleHelloResponse(response);

        // Cleared once more after handling, although each path through handleHelloResponse has
        // already cleared it.
        helloInFlight = false;
    }
}
