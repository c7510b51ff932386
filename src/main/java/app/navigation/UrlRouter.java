/*
 * Decides, for each KGO URL request, whether it is consumed natively or should be loaded as a
 * page, and carries out the navigation. routeUrl and handleSchemeUrl return true when they
 * consumed a request and false when it still needs loading. Callers such as openUrl, navigateTo
 * and routeUrlInActivity then fall back to PageNavigator.loadPage. Login requests pass between
 * routeAuthenticatedUrl, routeLoginUrl and routeLoginOrTab. Back, home and site-switch handling
 * work directly on the activity's fragment back stack, whose entries are named by page URL. State
 * is shared through the static volatile flags below and the static fields of Site.
 */
package app.navigation;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.GlobalScope;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.R;
import app.auth.HelloTask;
import app.auth.HttpClient;
import app.auth.LocateSiteRequest;
import app.auth.PushRegistrationRequest;
import app.auth.SitesRequest;
import h.a.biometric.BiometricChallengeUi;
import app.bridge.BridgeHandler;
import app.bridge.CalendarBridgeHandler;
import app.bridge.ContactBridgeHandler;
import app.bridge.DialogBridgeHandler;
import app.bridge.GeolocationBridgeHandler;
import app.bridge.PluginBridgeHandler;
import app.bridge.PluginExistsBridgeHandler;
import app.bridge.ShareBridgeHandler;
import app.bridge.UnsupportedBridgeHandler;
import app.browser.BaseWebFragment;
import app.browser.BiometricOptInDialog;
import app.browser.LoginFragment;
import app.browser.SplashFragment;
import app.browser.WebViewFragment;
import app.error.ErrorHandler;
import app.kgo.url.MutableKgoUrl;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.core.navigation.model.NavigationGroupLink;
import app.page.PageOptions;
import app.valrolin.NetworkAwareActivity;
import app.plugin.ActivityPlugin;
import app.plugin.Plugin;
import app.settings.KurogoSettings;
import app.settings.LoginReturn;
import app.settings.PluginManager;
import h.a.site.Site;
import app.util.AlertFactory;
import app.util.DownloadTask;
import app.util.IntentUtils;
import app.util.LoginUtils;
import app.util.MimeUtils;
import app.util.WebUtils;
import app.webview.BaseWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Central KGO URL routing: decides where a URL should go (in-app page,
 * external browser, native activity, bridge handler, login flow,
 * login-with-biometrics prompt, etc.) and performs the navigation.
 */
public class UrlRouter {
    /**
     * Log tag for every message this class logs.
     */
    private static final String TAG = UrlRouter.class.getSimpleName();

    public static volatile boolean switchingSite;
    /**
     * Set just before a bridge "navigation/back" command pops the back stack. While it is true,
     * navigateTo loads pages without showing the bottom loader.
     */
    public static volatile boolean navigatingBack;
    /**
     * Cleared by restartModule and startLoginActivity once the replacement activity has been
     * started.
     */
    public static volatile boolean loginPending;
    /**
     * Written only through setReturningFromLogin.
     */
    public static volatile boolean returningFromLogin;

    /**
     * Switches to another app definition. It drops the cached navigation, menu, theme, hash and
     * messaging data held statically on Site, so none of it outlives the old app. The splash
     * screen, with the location check enabled, is shown only when Site.switchApp reports success.
     * The activity must be a ModuleActivity, because showSplash takes one and the cast fails
     * otherwise.
     */
    public static void handleAppSwitch(AppCompatActivity activity, KgoUrlAlias request) {
        Site.navigationGroupLinks = null;
        Site.navigationMenu = null;
        Site.userMenu = null;
        Site.lastSiteHash = null;
        Site.messagingModuleId = null;
        Site.siteTheme = null;
        (new PushRegistrationRequest(activity, "unregister")).execute();
        boolean success = Site.switchApp(request);
        if (success) {
            showSplash((ModuleActivity) activity, true);
        }
    }

    /**
     * Points the app at the site named by a site-switch URL, saves the new Site, then reloads the
     * UI on the main thread. If anything throws while resolving the new site, success becomes
     * false. The user then sees the site-switch failure alert and no navigation happens.
     */
    public static void handleSiteSwitch(final AppCompatActivity activity, final KgoUrlAlias request) {
        String tag;
        boolean success;
        success = true;
        // Captured before any new Site is created, so the UI step can later tell whether the site
        // ID actually changed.
        final String origSiteId = Site.siteId;
        // Reduces the request URL to the root the switch compares against: the query is removed
        // with MimeUtils.stripQuery, and trailing slashes are trimmed.
        String rootServer = WebUtils.trimTrailingChars(MimeUtils.stripQuery(request.getUrl()), "/");
        if (!Site.baseUrl.equals(rootServer) && !rootServer.startsWith(Site.baseUrl + "/")) {
            try {
                // The _kgourl_siteswitch value is the key looked up in the stored "sites" JSON.
                // Without it no new Site is created here.
                tag = request.getQueryValue("_kgourl_siteswitch");
                if (tag != null) {
                    // When nothing has been saved for that key yet, a SitesRequest is executed
                    // before the stored site list is read.
                    if (KurogoSettings.getSitePrefs(tag).getAll().isEmpty()) {
                        SitesRequest sr = new SitesRequest();
                        sr.execute();
                    }

                    JSONObject siteIds = KurogoSettings.getSiteIdsJson();
                    boolean foundMatch = false;
                    if (siteIds != null) {
                        JSONObject sitesInfo = siteIds.getJSONObject("sites");
                        if (sitesInfo != null) {
                            // The org.json object is re-parsed with Jackson, so that
                            // has/get/asText can be used on the site entry.
                            JsonNode sites = new ObjectMapper().readTree(sitesInfo.toString());
                            if (sites != null && !sites.isNull() && sites.has(tag)) {
                                JsonNode site = sites.get(tag);
                                String siteRootUrl;
                                // A matching entry is used only if it has a non-null rootURL. That
                                // URL is normalised the same way as rootServer before the Site is
                                // built from it.
                                if (site != null && !site.isNull() && site.has("rootURL") && (siteRootUrl = site.get("rootURL").asText()) != null) {
                                    siteRootUrl = WebUtils.trimTrailingChars(MimeUtils.stripQuery(siteRootUrl), "/");
                                    tag = "New root URL: " + siteRootUrl;
                                    // Update the site object with the new root URL and save properties
                                    Site newSite = new Site(siteRootUrl);
                                    Site.saveSiteInfo();
                                    foundMatch = true;
                                }
                            }
                        }
                    }

                    // If no listed site matched, or the site list was missing, the site is built
                    // from the request's own root instead.
                    if (foundMatch == false) {
                        tag = "Switching to unknown site '" + tag + "', not present in sites object";
                        Site site = new Site(rootServer);
                        Site.saveSiteInfo();
                    }

                }

                // The prompt flag is set to true only for "site"-type requests; any other type
                // resets it to false.
                LocateSiteRequest.promptShown = request.isType("site");
            } catch (Exception e) {
                tag = "Cannot not update root server. Failed with error: " + e.toString();
                Log.e(TAG, tag);
                success = false;

            }
        } else {
            Log.w(TAG, "Root server URL matches current site. Skipping update");
        }

        if (success) {
            // siteReady is cleared before the UI work is posted, so the app is marked not ready
            // until the new site has been set up.
            KurogoApplication.siteReady = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A ModuleActivity is updated in place. Any other activity is replaced by a
                    // fresh ModuleActivity for the request, started with CLEAR_TOP|CLEAR_TASK, and
                    // is then finished.
                    if (activity instanceof ModuleActivity) {
                        HelloTask helloTask = null;
                        // A HelloTask is prepared only when the site ID differs from the one
                        // captured before the switch.
                        if (!origSiteId.equals(Site.siteId)) {
                            String tag = "Site changed from '" + origSiteId + "' to '" + Site.siteId + "'";
                            helloTask = new HelloTask(activity);
                        }

                        // If the request URL is not part of the now-current site, the new site's
                        // pages are opened from scratch. Otherwise the splash is shown without a
                        // location check and the current fragment is refreshed.
                        if (!Site.isCurrentSite(request.getUrl())) {
                            if (helloTask != null) {
                                // Fragment lookup is turned off on the task's helper before it
                                // executes, because the back stack is about to be cleared.
                                helloTask.helper.allowFragmentLookup = false;
                                helloTask.execute(new Void[0]);
                            }

                            FragmentManager fm = activity.getSupportFragmentManager();
                            // Popping inclusively to the entry whose id is 0 removes that entry
                            // and everything above it. No page of the old site is left to navigate
                            // back to.
                            if (fm.getBackStackEntryCount() > 0) {
                                fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            // The target is the request URL without its query, which drops the
                            // _kgourl_siteswitch marker before the page is opened.
                            KgoUrlAlias targetRequest = KgoUrlCreator.INSTANCE.create(MimeUtils.stripQuery(request.getUrl()));
                            if (targetRequest != null) {
                                openWithNavParent((ModuleActivity) activity, targetRequest);
                            }

                        } else {
                            showSplash((ModuleActivity) activity, false);
                            ((ModuleActivity) activity).refreshCurrentFragment();
                        }
                    } else {
                        Intent intent = ModuleActivity.createIntent(activity, request);
                        UrlRouter.startIntent(activity, intent, 0);
                        activity.finish();
                    }

                }
            });
        } else {
            Resources r = activity.getResources();
            AlertFactory.showMessage(activity, r.getString(R.string.error_site_switch_failed), r.getString(R.string.error_site_switch_failed_description));
        }

    }

    /**
     * Returns true when the request was fully handled here, and false when the caller should load
     * it as an ordinary page. Branches are tested in a fixed order, and only the first match acts.
     * A site-switch request is therefore never treated as web or download, even if it would also
     * match those tests. Example: a web URL with _kgourl_nativebrowser=internal returns false, and
     * the caller then loads it in-app.
     */
    public static boolean routeUrl(ModuleActivity activity, KgoUrlAlias request) {
        boolean loginReturned = false;
        boolean resolved = true;
        // Within a site switch, only the "app" and "site" types do anything. Any other type still
        // counts as resolved.
        if (request.isSiteSwitch()) {
            if ("app".equals(request.getType())) {
                String app = "App switch, URL: " + request.getUrl();
                handleAppSwitch(activity, request);
            } else if ("site".equals(request.getType())) {
                String site = "Site switch, URL: " + request.getUrl();
                handleSiteSwitch(activity, request);
            }
        } else if (request.isContactType()) {
                IntentUtils.openUrl(activity, request.getUrl());
        } else if (request.isNativeApp()) {
            resolved = openNativeType(activity, request);
        } else if (request.getRequiresLogin()) {
            // A URL starting with the login-return URI completes the login in LoginFragment and
            // counts as resolved.
            if (request.getUrl() != null && request.getUrl().startsWith(LoginReturn.loginReturnUri)) {
                LoginFragment.finishLogin(activity, request.getUriString());
                loginReturned = true;
            }

            // A login-required URL that carries a login action enters the authentication flow and
            // stays resolved. One without an action, and not a login return, resolves to false and
            // is loaded as a page.
            if (!loginReturned && LoginUtils.hasLoginAction(request)) {
                routeAuthenticatedUrl(activity, request);
            } else {
                resolved = loginReturned;
            }
        } else if (request.isIntent()) {
            IntentUtils.openIntentUrl(activity, request.getUrl());
        } else if (request.isDownload()) {
                // Downloads need a WebViewFragment as the content fragment, because that fragment
                // performs downloadAndOpen. Otherwise the request falls back to a page load.
                if (activity != null && activity.getContentFragment() instanceof WebViewFragment) {
                    String url = request.getUrl();
                    ((WebViewFragment) activity.getContentFragment()).downloadAndOpen(url, activity);
                } else {
                    resolved = false;
                }
        } else  if (request.isType("web")) {
                boolean decided = false;
                // _kgourl_nativebrowser picks the browser explicitly. Values outside the listed
                // cases leave decided false, so the checks after the switch still apply.
                if (request.hasParam("_kgourl_nativebrowser")) {
                    String externalBrowser = request.getQueryValue("_kgourl_nativebrowser");
                    switch (externalBrowser) {
                        case "external_app":
                            // With a native app reference, the app is tried first. When there is
                            // no reference, or the launch fails, the URL goes to the system
                            // through IntentUtils.openUrl. Either way the request counts as
                            // resolved.
                            if (request.hasParam("_kgourl_nativeappreference") && openNativeType(activity, request)) {
                                resolved = true;
                            } else {
                                IntentUtils.openUrl(activity, request.getUrl());
                                resolved = true;
                            }
                            decided = true;
                            break;
                        // Both internal values hand the URL back to the caller for in-app loading.
                        case "internal_page":
                        case "internal":
                            resolved = false;
                            decided = true;
                            break;
                        case "external_embedded":
                            // Opens the URL in an EmbeddedBrowser and treats the request as
                            // handled.
                            new EmbeddedBrowser(activity, request.getUrl());
                            resolved = true;
                            decided = true;
                            break;
                        default:
                            break;
                    }
                }
                if (!decided) {
                    // With no explicit choice, the URL goes to the system when
                    // _kgourl_externalbrowser is exactly "1" or when the path has a non-text MIME
                    // type; anything else is loaded in-app.
                    if ("1".equals(request.getQueryValue("_kgourl_externalbrowser")) || MimeUtils.hasNonTextMimeType(request.getPath())) {
                        IntentUtils.openUrl(activity, request.getUrl());
                        resolved = true;
                    } else {
                        resolved = false;
                    }
                }
        } else {
                // Any other type is matched against the registered plugins. Only an ActivityPlugin
                // can be handled here. A plain plugin, or no plugin, leaves the request for a page
                // load.
                Plugin p = PluginManager.findPluginForRequest(request);
                ActivityPlugin activityPlugin = null;
                if (p instanceof ActivityPlugin) {
                    activityPlugin = (ActivityPlugin) p;
                }

                if (activityPlugin != null) {
                    Intent intent = new Intent(activity, activityPlugin.componentClass);
                    Bundle extras = activityPlugin.extras;
                    if (extras != null)
                        intent.putExtras(extras);
                    // CLEAR_TOP|CLEAR_TASK starts the plugin's activity as a new task root, and
                    // the plugin's extras are passed on when it has any. The result comes back
                    // under request code 45.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivityForResult(intent, 45);
                    String tag = "called start activity: " + activityPlugin.name;
                } else {
                    resolved = false;
                }

        }

        // The loader is hidden only for resolved requests. Unresolved ones go on to the page load
        // performed by the caller.
        if (resolved && activity != null) {
            activity.hideBottomLoader();
        }

        return resolved;
    }

    /** Handles URLs by scheme: webcal, kgobridge (JS bridge) and kgonative commands; other schemes go to the system. */
    public static boolean handleSchemeUrl(ModuleActivity activity, final KgoUrlAlias request) {
        // Returns false for a null request, an empty scheme, http/https/data and unhandled native
        // or bridge cases, so the caller can fall back to normal loading.
        boolean resolved = true;
        if (request != null) {
            String scheme = request.getScheme();
            if (scheme != null && !scheme.isEmpty()) {
                switch (scheme) {
                    case "webcal":
                        DownloadTask.handleCalendarUrl(activity, request.getUrl());
                        break;
                    case "http":
                    case "https":
                    case "data":
                        resolved = false;
                        break;
                    // A bridge command is acted on only when the content fragment is a
                    // WebViewFragment whose interceptClient is a BaseWebViewClient. The command
                    // runs later on the UI thread, but the request is reported as resolved
                    // straight away, whatever the command turns out to be.
                    case "kgobridge": {
                        if (activity != null && activity.getContentFragment() instanceof WebViewFragment) {
                            final WebViewFragment webFragment = (WebViewFragment) activity.getContentFragment();
                            final WebViewClient client = webFragment.interceptClient;
                            if (client instanceof BaseWebViewClient) {
                                activity.runOnUiThread(() -> {
                                    BaseWebViewClient bridgeClient = (BaseWebViewClient) client;
                                    // Commands from a web view that the client reports as foreign
                                    // are dropped.
                                    if (bridgeClient.isForeignView(webFragment.webView)) {
                                        return;
                                    }
                                    String command = request.getHost();
                                    if (command == null) {
                                        return;
                                    }
                                    String path = request.getPath();
                                    switch (command) {
                                        case "console":
                                            if (path != null && path.equals("/log")) {
                                                String message = request.getQueryValue("message");
                                                if (message != null) {
                                                    message.isEmpty();
                                                }
                                            }
                                            break;
                                        case "navigation":
                                            if (path != null && path.equals("/back")) {
                                                ModuleActivity bridgeActivity = PageNavigator.getActivity(bridgeClient.activityRef);
                                                if (bridgeActivity != null) {
                                                    // The flag is raised before the pop, so any
                                                    // navigateTo triggered by the pop sees it and skips
                                                    // the loader.
                                                    navigatingBack = true;
                                                    popBackStack(bridgeActivity);
                                                }
                                            }
                                            break;
                                        case "page":
                                            if ("/statechange".equals(path)) {
                                                // The statechange action copies five state values
                                                // from the query onto Site. A missing parameter is
                                                // passed on as null.
                                                Site.setStateHash(request.getQueryValue("statehash"));
                                                Site.setNavigationMenuApiHash(request.getQueryValue("navigationMenuAPIState"));
                                                Site.setUserMenuApiHash(request.getQueryValue("userMenuAPIState"));
                                                Site.setSiteConfigApiHash(request.getQueryValue("siteConfigAPIState"));
                                                Site.setUnreadMessageCount(request.getQueryValue("unreadMessageCountState"));
                                            }
                                            break;
                                        default: {
                                            // Hosts other than console, navigation and page go to
                                            // a BridgeHandler. If activityRef no longer yields an
                                            // activity, the command is dropped without a handler.
                                            ModuleActivity bridgeActivity = PageNavigator.getActivity(bridgeClient.activityRef);
                                            if (bridgeActivity != null) {
                                                BridgeHandler handler = null;
                                                String handlerName = request.getHost();
                                                if (handlerName != null) {
                                                    switch (handlerName) {
                                                        case "geolocation":
                                                            handler = new GeolocationBridgeHandler(request, bridgeActivity);
                                                            break;
                                                        case "dialog": {
                                                            String action = request.getPath();
                                                            if (action != null) {
                                                                if (action.equals("/share")) {
                                                                    handler = new ShareBridgeHandler(request, bridgeActivity);
                                                                } else if (action.equals("/alert") || action.equals("/action")) {
                                                                    handler = new DialogBridgeHandler(request, bridgeActivity);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case "people": {
                                                            String action = request.getPath();
                                                            if (action != null && action.equals("/add")) {
                                                                handler = new ContactBridgeHandler(request, bridgeActivity);
                                                            }
                                                            break;
                                                        }
                                                        case "calendar": {
                                                            String action = request.getPath();
                                                            if (action != null && action.equals("/add")) {
                                                                handler = new CalendarBridgeHandler(request, bridgeActivity);
                                                            }
                                                            break;
                                                        }
                                                        case "plugin_exists":
                                                            handler = new PluginExistsBridgeHandler(request, bridgeActivity);
                                                            break;
                                                        case "plugin":
                                                            handler = new PluginBridgeHandler(request, bridgeActivity);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // Any host or action without a dedicated handler
                                                // gets an UnsupportedBridgeHandler, so every command
                                                // reaching this point ends up calling handle().
                                                if (handler == null) {
                                                    handler = new UnsupportedBridgeHandler(request, bridgeActivity);
                                                }
                                                handler.handle();
                                            }
                                            break;
                                        }
                                    }
                                });
                                resolved = true;
                            } else {
                                resolved = false;
                            }
                        } else {
                            resolved = false;
                        }
                        break;
                    }
                    case "kgonative": {
                        String message = "Handling Kurogo native scheme: " + request.getUrl();
                        String command = request.getHost();
                        // Only the resetserver command is recognised; any other kgonative command
                        // is unresolved.
                        if (command != null && command.equals("resetserver")) {
                            // The stored site list lives in the app prefs, so it is read before
                            // they are cleared.
                            JSONObject siteIds = KurogoSettings.getSiteIdsJson();
                            KurogoSettings.getGlobalPrefs().edit().clear().apply();
                            if (KurogoSettings.getAppPrefs() != null) {
                                KurogoSettings.getAppPrefs().edit().clear().apply();
                            }
                            // The set collects each site whose prefs must be cleared. When the
                            // current site is also in the stored list, it is cleared only once.
                            HashSet<String> siteKeys = new HashSet<>();
                            if (siteIds != null && siteIds.optJSONObject("sites") != null) {
                                Iterator<String> iterator = siteIds.optJSONObject("sites").keys();
                                while (iterator.hasNext()) {
                                    // A site's prefs are stored under the site ID of its root URL.
                                    JSONObject listedSite = siteIds.optJSONObject("sites").optJSONObject(iterator.next());
                                    // Entries without a usable rootURL, for which siteIdForUrl
                                    // yields null, are skipped.
                                    if (listedSite != null && Site.siteIdForUrl(listedSite.optString("rootURL")) != null) {
                                        siteKeys.add(Site.siteIdForUrl(listedSite.optString("rootURL")));
                                    }
                                }
                            }
                            if (Site.siteId != null) {
                                siteKeys.add(Site.siteId);
                            }
                            for (String siteKey : siteKeys) {
                                SharedPreferences preferences = KurogoSettings.getSitePrefs(siteKey);
                                if (preferences != null) {
                                    preferences.edit().clear().apply();
                                }
                            }
                            // After the prefs, cookies and web storage are cleared, and the app is
                            // switched to the default site URL. This runs the same cache reset and
                            // splash as a normal app switch.
                            HttpClient.clearCookies();
                            HttpClient.clearWebStorage(activity);
                            handleAppSwitch(activity, KgoUrlCreator.INSTANCE.create(KurogoApplication.getDefaultSiteUrl()));
                        } else {
                            resolved = false;
                        }
                        break;
                    }
                    default:
                        // Any other scheme, such as mailto or tel, is given to the system through
                        // IntentUtils.openUrl and counts as resolved.
                        IntentUtils.openUrl(activity, request.getUrl());
                        break;
                }
            } else {
                resolved = false;
            }
        } else {
            resolved = false;
        }

        if (resolved && activity != null) {
            activity.hideBottomLoader();
        }

        return resolved;
    }

    /**
     * Shows the loader. For a login action, it then either runs the biometric challenge or loads
     * the login URL directly. Any other request is passed to routeLoginOrTab. The request must be
     * a MutableKgoUrl, because the referer parameter is added to it in place.
     */
    public static void routeLoginUrl(ModuleActivity activity, KgoUrlAlias request) {
        BaseWebFragment webFragment = activity.getContentFragment();

        if (webFragment != null) {
            showLoaderOnScreenChange(webFragment, activity);
        }

        if (LoginUtils.isLoginAction(request)) {
            String refererUrl = LoginUtils.resolveRefererUrl(activity, request);
            ((MutableKgoUrl) request).addQueryParam("_kgologin_referer_url", refererUrl);

            String fullUrl = request.getUriString();
            // fn is the single continuation that loads the login URL. It is either handed to the
            // challenge or invoked directly below.
            ModuleLoadAction fn = new ModuleLoadAction(activity, fullUrl);

            BiometricChallengeUi unlockView = new BiometricChallengeUi(activity, GlobalScope.INSTANCE, fullUrl);

            // The authority is read back from the challenge's own URL rather than from the
            // request.
            KgoUrl siteReq = KgoUrlCreator.INSTANCE.create(unlockView.getUrl());
            if (siteReq != null) {
                Map<String, List<String>> qp = siteReq.getQueryParams();
                if (qp != null) {
                    List<String> authValue = qp.get("_kgologin_authority");
                    if (authValue != null) {
                        // If _kgologin_authority appears more than once, only its first value is
                        // used.
                        String auth = CollectionsKt.firstOrNull(authValue);
                        if (auth != null) {
                            unlockView.show(auth, fn);
                            // Returning here leaves running fn to the challenge. Falling through
                            // would load the login URL a second time.
                            return;
                        }
                    }
                }
            }
            // With no usable authority, the login URL is loaded at once, without a challenge.
            fn.invoke();
        } else {
            routeLoginOrTab(activity, request);
        }
    }

    /**
     * Authenticated URL entry: shows the loader and routes to {@link #routeLoginUrl}
     * when the action is a login action on a host that has a stored biometric
     * opt-in, otherwise falls through to {@link #routeLoginOrTab}.
     */
    public static void routeAuthenticatedUrl(ModuleActivity activity, KgoUrlAlias request) {
        BaseWebFragment fragment = activity.getContentFragment();
        // The loader is shown before the branch, so both login routes start with it visible.
        showLoaderOnScreenChange(fragment, activity);

        SharedPreferences sp = KurogoSettings.getGlobalPrefs();
        // Only the presence of the hostTitle key for the request's authority in the global prefs
        // matters here, not its stored value.
        if (LoginUtils.isLoginAction(request)
                && sp.contains(BiometricOptInDialog.hostTitle(request.getQueryValue("_kgologin_authority")))) {
            routeLoginUrl(activity, request);
        } else {
            routeLoginOrTab(activity, request);
        }
    }

    /** Pops back to a custom navigation parent if it is on the back stack, otherwise navigates to the request. */
    public static void openWithNavParent(ModuleActivity activity, KgoUrlAlias request) {
        BaseWebFragment parentFragment = activity.getContentFragment();
        String navParent = request.getNavigationParent();
        // "none", "module", "site" and "current" are keywords rather than parent URLs, so they
        // skip the custom-parent lookup.
        if (navParent != null && !navParent.equals("none") && !navParent.equals("module") && !navParent.equals("site") && !navParent.equals("current")) {
            KgoUrl navParentRequest = KgoUrlCreator.INSTANCE.create(Uri.decode(navParent));
            // Returning to a custom parent is attempted only for a web-type parent while a
            // WebViewFragment is showing.
            if (navParentRequest != null && navParentRequest.isType("web") && parentFragment instanceof WebViewFragment) {
                FragmentManager fm = activity.getSupportFragmentManager();
                // The parent must already exist as a fragment tagged with its URL. Flag 0 pops the
                // entries above the one named by that URL and keeps that entry, so the parent
                // becomes the top entry.
                if (fm.findFragmentByTag(navParentRequest.getUrl()) != null && fm.popBackStackImmediate(navParentRequest.getUrl(), 0)) {
                    // The pop is taken as successful only if it leaves a content fragment.
                    // Otherwise the failure is logged and the request is navigated to normally.
                    if (activity.getContentFragment() != null) {
                        return;
                    }
                    Log.w(TAG, "bad nav to custom parent: " + navParentRequest.getUrl());
                }
            }
            // Requests with a custom parent are always navigated as external, so navigateTo shows
            // the loader for them.
            navigateTo(activity, request, true);
        } else {
            navigateTo(activity, request, "external".equals(request.getType()));
        }
    }

    /**
     * Does nothing while the app is in the background. A null request goes through navigateTo,
     * which substitutes the site home URL.
     */
    public static void openUrl(ModuleActivity activity, KgoUrlAlias request) {
        if (KurogoApplication.isInForeground()) {
            if (request == null) {
                navigateTo(activity, request, true);
            } else if (!routeUrl(activity, request)) {
                BaseWebFragment parentFragment = activity.getContentFragment();

                String navParent = request.getNavigationParent();
                if (!"none".equals(navParent) && !"module".equals(navParent) && !"site".equals(navParent) && !"current".equals(navParent)) {
                    KgoUrl navParentRequest = KgoUrlCreator.INSTANCE.create(Uri.decode(navParent));
                    if (navParentRequest != null && navParentRequest.isType("web") && parentFragment instanceof WebViewFragment) {
                        FragmentManager fm = activity.getSupportFragmentManager();

                        if (null != fm.findFragmentByTag(navParentRequest.getUrl()) && fm.popBackStackImmediate(navParentRequest.getUrl(), 0)) {
                            if (activity.getContentFragment() != null) {
                                return;
                            }

                            Log.w(TAG, "bad nav to custom parent: " + navParentRequest.getUrl());
                        }
                    }
                }

                PageNavigator.loadPage(activity, request);
            }
        } else {
            Log.e(TAG, "App is not in the foreground");
        }
    }

    /**
     * Returns true if the app named by _kgourl_nativeappreference could be launched. If that
     * launch fails, an ACTION_VIEW intent for the request URI is started instead and also counts
     * as success. An empty reference returns false before any launch is tried. Any exception, for
     * example when no activity can handle the URI, is logged and yields false.
     */
    public static boolean openNativeType(ModuleActivity activity, KgoUrlAlias request) {

        Log.w(TAG, "open native type");
        boolean success = false;

        try {
            //check preconditions
            String appRef = request.getQueryValue("_kgourl_nativeappreference");
            Uri uri = request.getUri();
            if(TextUtils.isEmpty(appRef)) {
                Log.w(TAG, "bad native app reference parameter");
                success = false;
                return success;
            }
            success = IntentUtils.launchPackageOrIntent(activity, appRef);
            if(success)
                return success;

            if (uri != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                success = true;
            }

        } catch (Exception e) {
            String message = "Exception in openNativeType: " + e.getMessage();
            Log.e(TAG, message);
        }

        return success;
    }

    /**
     * Pops back to the newest back-stack entry named after the request URL, removing that entry as
     * well, and loads the request afresh. With no such entry, one entry is popped before loading.
     * If there is nothing to pop, the request is instead bound to the current content fragment.
     */
    public static void popToUrl(ModuleActivity activity, KgoUrlAlias request) {
        FragmentManager fm = activity.getSupportFragmentManager();

        int index = findBackstackIndex( activity, request);
        if (index > -1) {
            // index is an entry id from findBackstackIndex, which is the kind of value
            // popBackStackImmediate(int, int) takes.
            boolean ret = fm.popBackStackImmediate(index, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (ret) {
                PageNavigator.loadPage(activity, request);
            }
        } else {
            if (fm.popBackStackImmediate()) {
                PageNavigator.loadPage(activity, request);
            } else {
                activity.getContentFragment().bindViewModel(request);
            }
        }
    }

    /** Routes a request (web URL, intent URL, plugin, etc.) to the appropriate navigation path. */
    public static void routeUrlInActivity(ModuleActivity activity, KgoUrlAlias request) {
        // Ignored when there is no activity or it is finishing. "external" requests go through
        // navigateTo with externalNavigation false.
        if (activity != null && !activity.isFinishing()) {
            if ("external".equals(request.getType())) {
                navigateTo(activity, request, false);
            } else if (!routeUrl(activity, request)) {
                BaseWebFragment webFragment = activity.getContentFragment();
                if (webFragment != null) {
                    UrlRouter.showLoaderOnScreenChange(webFragment, activity);
                }

                PageNavigator.loadPage(activity, request);
            }
        }
    }

    public static void setReturningFromLogin(boolean b) {
        String strset = "Set is returning from login to " + b;
        returningFromLogin = b;
    }

    /** Restarts the module activity at the given URL and finishes the current activity. */
    public static void restartModule(AppCompatActivity activity, String url) {
        Intent restartModuleIntent = ModuleActivity.createIntent(activity, url);
        // CLEAR_TOP|CLEAR_TASK makes the new ModuleActivity the root, so the back button cannot
        // return to the activity being finished.
        restartModuleIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(restartModuleIntent);
        loginPending = false;
        activity.finish();
    }

    /**
     * Returns the URL of the navigation group named in the fragment's PageOptions. It returns null
     * when there are no page options, the group name is empty, Site has no group links, or no link
     * matches the name.
     */
    public static KgoUrlAlias navGroupUrlOf(WebViewFragment fragment) {
        PageOptions pageOptions = fragment.pageOptions;
        KgoUrlAlias req = null;

        // Use the nav group set in PageOptions
        if (pageOptions != null && !TextUtils.isEmpty(fragment.pageOptions.navGroup)) {
            String navGroup = fragment.pageOptions.navGroup;
            if(Site.getNavigationGroupLinks() != null) {
                NavigationGroupLink groupLinks = Site.getNavigationGroupLinks().get(navGroup);
                if(groupLinks != null)
                    req = groupLinks.url;
            }
        }

        return req;
    }

    /** Same as {@link #restartModule} but marks the intent for the login screen unless it came from a login URL. */
    public static void startLoginActivity(AppCompatActivity activity, String url) {

        Intent intent = ModuleActivity.createIntent(activity, url);
        Bundle extras = activity.getIntent().getExtras();
        // The back flag is added only when the current intent has extras and they lack
        // _kgologin_from_url. An intent without extras never gets it.
        if (extras != null && !extras.containsKey("_kgologin_from_url")) {
            intent.putExtra(LoginActivity.EXTRA_SHOW_BACK, "true");
        }
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(intent);
        loginPending = false;
        activity.finish();
    }

    /**
     * Runs the given Kotlin function and discards whatever it returns.
     */
    public static void invokeAction(Function0 action) {
        action.invoke();
    }

    /**
     * Handles a back step on the fragment back stack, trying these in order: going home when the
     * stack is empty, stepping back within the current web fragment, popping one entry, popping to
     * the newest named entry, and returning to the fragment's referer. If none of these completes,
     * it goes to the site home.
     */
    public static void popBackStack(ModuleActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        if (goHomeIfBackstackEmpty( activity, fm)) {
            return;
        }

        BaseWebFragment currentFragment = activity.getContentFragment();
        int popSize = fm.getBackStackEntryCount();
        // A web fragment whose last URL differs from its original, and whose navigation parent is
        // not "current", has moved on within itself. Its first back press stays on this fragment.
        if (currentFragment != null && currentFragment instanceof WebViewFragment && !isOriginalMatchesLastAccessed(currentFragment)) {
            WebViewFragment webFragment = (WebViewFragment) currentFragment;
            // alreadyNavigatedBack makes this in-fragment step happen once. The next back press
            // skips it and pops the back stack.
            if (!webFragment.interceptClient.alreadyNavigatedBack) {
                webFragment.setLastNavParent((String)null);
                String message = "Setting alreadyNavigatedBack to true for fragment tag: " + currentFragment.getTag();
                webFragment.interceptClient.alreadyNavigatedBack = true;
                currentFragment.bindViewModel((KgoUrlAlias)null);
                return;
            }
        }

        // popSize, read before this pop, lets the checks below tell whether the back stack
        // actually shrank.
        if (fm.popBackStackImmediate()) {
            currentFragment = activity.getContentFragment();
            if (currentFragment != null) {
                if (currentFragment instanceof WebViewFragment) {
                    String lastUrl = ((WebViewFragment)currentFragment).lastUrl;
                    ((WebViewFragment)currentFragment).setLastNavParent((String)null);

                    // The revealed web fragment is bound to the last URL it showed. If it has
                    // none, it is marked as already navigated back and bound with no request.
                    if (lastUrl != null) {
                        String message = "Redirecting to last URL accessed: " + lastUrl + " | Navigation parent: " + ((WebViewFragment)currentFragment).lastNavParent;
                        KgoUrlAlias lastUrlReq = KgoUrlCreator.INSTANCE.create(lastUrl);
                        currentFragment.bindViewModel(lastUrlReq);
                    } else {
                        String message = "Setting alreadyNavigatedBack to true for fragment tag: " + currentFragment.getTag();
                        ((WebViewFragment)currentFragment).interceptClient.alreadyNavigatedBack = true;
                        currentFragment.bindViewModel((KgoUrlAlias)null);
                    }
                    return;
                }

                // A non-web fragment is rebound only if the pop really removed an entry.
                if (fm.getBackStackEntryCount() < popSize) {
                    currentFragment.bindViewModel((KgoUrlAlias)null);
                    return;
                }
            }
        }

        // sz is the back-stack size after the pops above, and decides whether there is still a
        // stack to walk.
        int sz = fm.getBackStackEntryCount();
        if (sz >= 1) {
            String message = "pop uses backstack, sz " + sz;

            // There is a backstack, so pop through it.
            FragmentManager.BackStackEntry backStackEntryAt = fm.getBackStackEntryAt((sz - 1));

            // Flag 0 pops to the newest entry by name but keeps that entry. If that pop fails, the
            // entry's name is treated as a URL and loaded instead.
            boolean ret = fm.popBackStackImmediate(backStackEntryAt.getName(), 0);
            if (!ret) {
                PageNavigator.loadUrlString(activity, backStackEntryAt.getName());
                return;
            }

            currentFragment = activity.getContentFragment();
            if (currentFragment != null) {
                if (fm.getBackStackEntryCount() < sz) {
                    currentFragment.bindViewModel((KgoUrlAlias)null);
                    return;
                }
            }
        } else {
            // the backstack is empty, so what to do next...
            currentFragment = activity.getContentFragment();
            // With an empty stack, the fragment's referer URL is used as the parent to return to.
            if (currentFragment != null && !TextUtils.isEmpty(currentFragment.referer)) {
                String parentUrl = currentFragment.referer;
                KgoUrlAlias parentRequest = KgoUrlCreator.INSTANCE.create(parentUrl);
                // The parent is popped to only if a fragment tagged with its URL exists. Otherwise
                // the method falls through to going home.
                if (parentRequest != null && null != fm.findFragmentByTag(parentRequest.getUrl())) {
                    boolean ret = fm.popBackStackImmediate(parentRequest.getUrl(), 0);
                    if (ret) {
                        currentFragment = activity.getContentFragment();
                        if (currentFragment != null) {
                            if (fm.getBackStackEntryCount() < sz) {
                                currentFragment.bindViewModel((KgoUrlAlias)null);
                                return;
                            }
                        }
                    }

                    // If the pop to the parent does not finish the step, the parent page is
                    // loaded.
                    PageNavigator.loadPage(activity, parentRequest);
                    return;
                }
            } else {
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }

        Log.w(TAG, "pop fell through, error to home");
        goHome(activity);
    }

    /** True for the calendar and PDF MIME types. */
    public static boolean isViewableMimeType(String mimeType) {
        // Null or empty input returns false, as does every type other than the two listed.
        if (mimeType == null || mimeType.isEmpty())
            return false;
        switch (mimeType) {
            case "text/calendar":
            case "application/pdf" :
                return true;
        }
        return false;
    }

    public static boolean isDeviceSecure(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns KeyguardManager.isKeyguardSecure: true when a PIN, pattern or password secures
        // the lock screen, or when the SIM is locked.
        return km.isKeyguardSecure();
    }

    public static void startIntent(AppCompatActivity activity, Intent intent, int requestCode) {
        // setFlags replaces any flags the intent already had with CLEAR_TOP|CLEAR_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 starts the activity without expecting a result. Any other code, such as
        // TabLoginActivity.REQUEST_CODE, starts it for a result under that code.
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void showLoaderOnScreenChange(final BaseWebFragment webFragment, final ModuleActivity activity) {
        // Posted to the UI thread, so callers on any thread can use it. The fragment is paused and
        // the loader shown only if the fragment is non-null and visible. The toolbar title is
        // cleared in every case where there is an action bar.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "screen change shows loader");
                if(webFragment != null && webFragment.isVisible()) {
                    webFragment.onPause();
                    activity.showBottomLoader();
                }
                if(activity.getSupportActionBar() != null)
                    activity.getSupportActionBar().setTitle("");

            }
        });
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside it. Retry runs retryAction and
     * sign out runs cancelAction, each through its listener. The dialog is shown on the UI thread,
     * but it is returned at once and may not yet be visible when the caller receives it.
     */
    public static AlertDialog showBiometricDialog(
            final Activity activity,
            final Function0<Unit> retryAction,
            final Function0<Unit> cancelAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.biometric_challenge_canceled_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_retry, new LoginRetryListener(retryAction));
        builder.setNegativeButton(R.string.sign_out, new LoginCancelListener(cancelAction));
        final AlertDialog dialog = builder.create();

        activity.runOnUiThread(() -> {
            dialog.show();
        });

        return dialog;
    }

    public static void invokeIgnoringResult(Function0 a) {
        // The function must return Unit or null; any other result makes the cast throw
        // ClassCastException.
        Unit ignored = (Unit) a.invoke();
    }

    /**
     * Starts the OS-level device-credential confirmation flow for the given URL,
     * or routes the URL to the login flow directly if no confirmation intent is available.
     */
    public static Unit confirmCredentialThenOpen(ModuleActivity activity, final String url) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) {
            Intent intent = km.createConfirmDeviceCredentialIntent(
                    activity.getString(R.string.opt_title), activity.getString(R.string.confirm_credential_msg));
            // The URL is kept on the toolbar's tag, under the content_frame id, while the
            // confirmation activity runs.
            activity.getToolbar().setTag(R.id.content_frame, url);
            UrlRouter.showLoaderOnScreenChange(activity.getContentFragment(), activity);
            // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set.
            // In that case the URL goes straight into the login flow. If no KeyguardManager is
            // available, nothing is started at all.
            if (intent != null) {
                activity.startActivityForResult(intent, 21);
            } else {
                UrlRouter.routeLoginOrTab(activity, KgoUrlCreator.INSTANCE.create(url));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Entry point for login/tab-style URLs. Picks between the in-app login
     * fragment and the native TabLoginActivity.
     *
     * If the host has a stored biometric opt-in, the URL is routed through
     * {@link #routeLoginUrl}.
     */
    public static void routeLoginOrTab(ModuleActivity activity, KgoUrlAlias request) {
        // In a native-browser context, login runs in-app through a login fragment. Otherwise it
        // opens TabLoginActivity and waits for its result under TabLoginActivity.REQUEST_CODE.
        if (LoginUtils.isNativeBrowserContext(request)) {
            showLoaderOnScreenChange(activity.getContentFragment(), activity);

            // This calls routeLoginUrl only for login actions, and routeLoginUrl calls back here
            // only for non-login actions. The two methods therefore cannot call each other in a
            // loop.
            if (LoginUtils.isLoginAction(request) && KurogoSettings.getGlobalPrefs()
                    .contains(BiometricOptInDialog.hostTitle(request.getQueryValue("_kgologin_authority")))) {
                routeLoginUrl(activity, request);
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                activity.runOnUiThread(new ShowLoginFragmentRunnable(activity, request, fm));
            }
        } else {
            Intent intent = TabLoginActivity.createIntent(activity, request);
            startIntent(activity, intent, TabLoginActivity.REQUEST_CODE);
        }
    }

    /**
     * Scans the back stack from newest to oldest for an entry named after the
     * request's URL and returns its index, or -1 if none is found.
     */
    public static int findBackstackIndex(ModuleActivity activity, KgoUrlAlias request) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Scanning from the top means that when several entries share a name, the most recent one
        // wins.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; --i) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (null != entry.getName()) {
                if (entry.getName().equals(request.getUrl())) {
                    // The value returned is the entry's id, not its position in the stack.
                    return entry.getId();
                }
            }
        }

        return -1;
    }

    public static KgoUrlAlias resolveNavParent(KgoUrlAlias request) {
        KgoUrlAlias navParentRequest = null;
        if (TextUtils.isEmpty(request.getNavigationParent())) {
            if (request.hasParam("_kgologin_referer_url")) {
                navParentRequest = KgoUrlCreator.INSTANCE.create(LoginUtils.getDecodedParam(request, "_kgologin_referer_url"));
            }
        } else {
            String navParent = request.getNavigationParent();
            if ("current".equals(navParent) || "none".equals(navParent) || "module".equals(navParent)) {
                // no parent request for these values
            } else if ("site".equals(navParent)) {
                navParentRequest = KgoUrlCreator.INSTANCE.create(Site.homeUrl);
            } else {
                try {
                    navParent = URLDecoder.decode(request.getNavigationParent(), "utf-8");
                    navParentRequest = KgoUrlCreator.INSTANCE.create(navParent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "error with Nav parent decoding for Auth API " + e.getMessage());
                }
            }
        }
        return navParentRequest;
    }

    public static void goHome(ModuleActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Flag 0 pops every entry above the one with id 0 and keeps that first entry.
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStackImmediate(0, 0);

        // parseBoolean treats null and anything other than "true" (ignoring case) as false. So
        // when a home URL exists, the action bar stays visible only if the home-has-navigation
        // setting is exactly "true".
        if(Site.homeUrl != null && !Boolean.parseBoolean(Site.getSiteHomeHasNavigation())) {
            if(activity.getSupportActionBar() != null)
                activity.getSupportActionBar().hide();

        }
        String message = "Home URL: " + Site.homeUrl;
        // The home URL is loaded even when Site.homeUrl is null; only the action-bar step depends
        // on it.
        PageNavigator.loadUrlString(activity, Site.homeUrl);
    }

    /** When the back stack is empty, navigates to site home and returns true. */
    public static boolean goHomeIfBackstackEmpty(ModuleActivity activity, FragmentManager fm) {
        if (fm.getBackStackEntryCount() < 1) {
            goHome(activity);
            return true;
        }
        return false;
    }

    /**
     * i counts down from the top of the stack. With 3 entries, i=0 reads entry 2 and i=1 reads
     * entry 1. It returns the fragment tagged with that entry's name. It returns null when the
     * stack has fewer than i+1 entries or the entry's name is empty.
     */
    public static BaseWebFragment fragmentAt(ModuleActivity activity, int i) {
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count >= i+1) {
            FragmentManager.BackStackEntry previousState = fm.getBackStackEntryAt(count - (1+i));
            if (!TextUtils.isEmpty(previousState.getName())) {
                // The cast assumes every fragment tagged with a back-stack name is a
                // BaseWebFragment.
                return (BaseWebFragment)fm.findFragmentByTag(previousState.getName());
            }
        }
        return null;
    }

    /**
     * True for a WebViewFragment whose last URL has navigation parent "current" (ignoring case),
     * or whose last URL equals its original URL. Non-web fragments, and URLs that cannot be parsed
     * into a request with a URL, give false.
     */
    public static boolean isOriginalMatchesLastAccessed(BaseWebFragment fragment) {
        if (fragment instanceof WebViewFragment) {
            KgoUrl originalRequest = KgoUrlCreator.INSTANCE.create(((WebViewFragment) fragment).originalUrl);
            KgoUrl lastAccessed = KgoUrlCreator.INSTANCE.create(((WebViewFragment) fragment).lastUrl);
            if(null == originalRequest || originalRequest.getUrl() == null || null == lastAccessed || lastAccessed.getUrl() == null) {
                return false;
            }
            String message = "getFragmentOriginalMatchesLastAccessed | Original URL: " + originalRequest.getUrl() + " | Current URL: " + lastAccessed.getUrl();
            if("current".equalsIgnoreCase(lastAccessed.getNavigationParent())) {
                return true;
            } else {
                return originalRequest.getUrl().equals(lastAccessed.getUrl());
            }
        }
        return false;
    }

    public static void showError(Context context, ErrorHandler error) {
        // Errors raised while the app is in the background are only logged, never shown.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot display error: " + error.description);
            return;
        }
        String message = "launching error activity: " + error.description;
        Intent intent = ErrorActivity.createIntent(context, error);
        // A NetworkAwareActivity context starts the error activity itself. Any other context uses
        // the application's current activity. Both clear the task so the error screen becomes the
        // root.
        if (context instanceof NetworkAwareActivity) {
            Activity activity = (AppCompatActivity) context;
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else {
            Activity activity = KurogoApplication.instance.getCurrentActivity();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Does nothing but log when the activity is null or finishing. Otherwise it hides the action
     * bar and replaces the content frame with a SplashFragment, passing the location-check flag as
     * an argument.
     */
    public static void showSplash(ModuleActivity activity, boolean shouldCheckLocationBeforeHello) {
        if (activity != null && !activity.isFinishing()) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }

            FragmentManager fm = activity.getSupportFragmentManager();

            FragmentTransaction trans = fm.beginTransaction();
            Fragment fragment = new SplashFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("shouldCheckLocationBeforeHello", shouldCheckLocationBeforeHello);
            fragment.setArguments(bundle);
            trans.replace(R.id.content_frame, fragment, SplashFragment.TAG);
            trans.commit();
            // Runs the commit right away instead of waiting for the main loop, so the splash is
            // already in place when this method returns.
            fm.executePendingTransactions();
        } else {
            Log.w(TAG, "cannot set splash fragment");
        }
    }

    /**
     * A null request is replaced by the site home URL. If the home URL yields no request either,
     * nothing happens.
     */
    public static void navigateTo(final ModuleActivity activity, KgoUrlAlias request, boolean externalNavigation) {

        if (request == null) {
            request = KgoUrlCreator.INSTANCE.create(Site.homeUrl);
            Log.e(TAG, "null parameter, going to site home");
        }

        // routeUrl gets the first chance to consume the request. Only an unhandled request
        // continues to the page load.
        if (request != null && !routeUrl(activity, request)) {
            // The loader is skipped while navigatingBack is set. Outside that case it is shown for
            // external navigations, and for internal ones unless _kgourl_nativebrowser is
            // "internal_page". Example: internal_page with externalNavigation false loads the page
            // without a loader.
            if (!navigatingBack && (externalNavigation
                    || !(request.hasParam("_kgourl_nativebrowser") && "internal_page".equals(request.getQueryValue("_kgourl_nativebrowser"))))) {
                BaseWebFragment webFragment = activity.getContentFragment();
                showLoaderOnScreenChange(webFragment, activity);
            }

            PageNavigator.loadPage(activity, request);
        }
    }
}
