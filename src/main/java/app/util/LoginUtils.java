/*
 * Helpers for a login flow driven by query parameters whose names contain _kgologin_. Predicates
 * read those parameters from a KgoUrlAlias, and extractors copy them into Bundles.
 * prepareLoginReturn stores the from-url in global preferences, tags the toolbar, and adds the
 * referer and native return URL to the login URL. It calls resolveRefererUrl, which also writes
 * the referer preference, so both methods share that key. clearLoginPrefs deletes a host's saved
 * login entries.
 */
package app.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.R;
import app.browser.BiometricOptInDialog;
import app.browser.LoginFragment;
import app.browser.WebViewFragment;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.MutableKgoUrl;
import app.kgo.url.KgoUrlCreator;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;
import app.settings.LoginReturn;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginUtils {
    private static final String TAG = LoginUtils.class.getSimpleName();
    public static void clearLoginPrefs(SharedPreferences urlLoginSharedPref, String urlPrefix) {
        SharedPreferences.Editor urlLoginEditor = urlLoginSharedPref.edit();
        // Both keys removed here derive from the host title of the prefix: the plain key, and the
        // same key prefixed by an encryption service TAG.
        final String hostKey = BiometricOptInDialog.hostTitle(urlPrefix);
        urlLoginEditor.remove(hostKey);
        // The second key uses the TAG of the encryption service for this SDK level:
        // EncryptServiceV23 on Marshmallow and later, EncryptService before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            urlLoginEditor.remove(EncryptServiceV23.TAG + hostKey);
        } else {
            urlLoginEditor.remove(EncryptService.TAG + hostKey);
        }
        urlLoginEditor.apply();
    }

    public static boolean isNativeBrowserContext(KgoUrlAlias kgoUrl) {
        // The match ignores case, so internal and INTERNAL both count.
        return kgoUrl != null && kgoUrl.hasParam("_kgologin_native_browser_context")
                && kgoUrl.getQueryValue("_kgologin_native_browser_context").equalsIgnoreCase("internal");
    }

    public static boolean isLoginAction(KgoUrlAlias kgoUrl) {
        // Unlike isNativeBrowserContext, the action value is compared exactly, with case
        // mattering.
        return kgoUrl != null && kgoUrl.hasParam("_kgologin_action")
                && "login".equals(kgoUrl.getQueryValue("_kgologin_action"));
    }

    public static Bundle extractLoginExtras(KgoUrlAlias kgoUrl) {
        Bundle extras = new Bundle();
        Map<String, List<String>> queryParams = kgoUrl.getQueryParams();
        for (String key : queryParams.keySet()) {
            String message = "Login extra " + key + ": " + kgoUrl.getQueryValue(key);
            // Only keys that contain _kgologin_ anywhere in the name are copied, each as the
            // single string getQueryValue returns.
            if (key.contains("_kgologin_")) {
                extras.putString(key, kgoUrl.getQueryValue(key));
            }
        }
        return extras;
    }

    public static Bundle parseExtrasFromUrl(String url) {
        Bundle bundle = new Bundle();
        try {
            // Every parameter is copied, not only login ones. An unparsable URL or a null result
            // gives an empty Bundle.
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(url);
            if (kgoUrl != null) {
                Map<String, List<String>> params = kgoUrl.getQueryParams();
                for (String key : params.keySet()) {
                    bundle.putString(key, kgoUrl.getQueryValue(key));
                    String message = "key " + key + ": " + kgoUrl.getQueryValue(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error parsing extras");
        }
        return bundle;
    }

    public static boolean hasLoginAction(KgoUrlAlias kgoUrl) {
        // True for any action value; isLoginAction additionally requires the value login.
        return kgoUrl != null && kgoUrl.hasParam("_kgologin_action");
    }

    public static boolean urlHasLoginAction(String url) {
        KgoUrlAlias kgoUrl = KgoUrlCreator.INSTANCE.create(url);
        return hasLoginAction(kgoUrl);
    }

    public static boolean isLoginStatusSuccess(Bundle extras) {
        if (extras.containsKey("_kgologin_status")) {
            String loginStatus = extras.getString("_kgologin_status");
            // The status string is parsed as an integer, so "1" and "01" succeed and "0" fails. A
            // non-numeric value makes Integer.valueOf throw NumberFormatException.
            return loginStatus != null && Integer.valueOf(loginStatus) == 1;
        }
        return false;
    }

    /**
     * Call before modifying an url to initiate login, after determining if this should open a
     * login WebView for the src url pass it into this function to prepare preferences
     * for what happens on login return
     *
     * @param parentActivity the origin activity
     * @param kgoLoginUrl  the internal kgo url
     * @return modified url string pointing to proper login format
     */
    public static String prepareLoginReturn(ModuleActivity parentActivity,
                                            KgoUrlAlias kgoLoginUrl) {
        // contextPrefs and prefs are separate editors over the same global preferences; each apply
        // commits only that editor's own edits.
        SharedPreferences.Editor contextPrefs = KurogoSettings.getGlobalPrefs().edit();

        String fromUrl = kgoLoginUrl.getQueryValue("_kgologin_from_url");
        SharedPreferences.Editor prefs = KurogoSettings.getGlobalPrefs().edit();
        // The toolbar's loginLoader tag is set to true when a from-url exists and cleared
        // otherwise. resolveRefererUrl, called next, may set it to true again.
        if (!TextUtils.isEmpty(fromUrl)) {
            prefs.putString("_kgologin_from_url", fromUrl).apply();
            parentActivity.getToolbar().setTag(R.id.loginLoader, Boolean.valueOf(true));
        } else {
            prefs.remove("_kgologin_from_url").apply();
            parentActivity.getToolbar().setTag(R.id.loginLoader, null);
        }

        // Resolving the referer also writes or removes _kgologin_referer_url in global
        // preferences.
        String referer = resolveRefererUrl(parentActivity, kgoLoginUrl);
        // The cast requires the alias to be a MutableKgoUrl whenever a parameter is added here. An
        // existing referer parameter is kept; only in that case does an empty resolved referer
        // drop the stored one.
        if (!kgoLoginUrl.hasParam("_kgologin_referer_url")) {
            ((MutableKgoUrl)kgoLoginUrl).addQueryParam("_kgologin_referer_url",
                    referer);
            String message = "refer url " + referer;
        } else if (referer==null || referer.isEmpty()) {
            contextPrefs.remove("_kgologin_referer_url").apply();
            Log.w(TAG, "refer url empty");
        }

        final String internalLoginReturnUrl;
        if (!kgoLoginUrl.hasParam("_kgologin_native_return_url")) {
            if (isNativeBrowserContext(kgoLoginUrl)) {
                internalLoginReturnUrl = LoginReturn.loginReturnUri;
                ((MutableKgoUrl)kgoLoginUrl).addQueryParam("_kgologin_native_return_url",
                        internalLoginReturnUrl);
            } else {
                internalLoginReturnUrl = "intent://auth/#Intent;scheme=kurogo;package=" + KurogoSettings.getPackageName() + ";";
                ((MutableKgoUrl)kgoLoginUrl).addQueryParam("_kgologin_native_return_url",
                        internalLoginReturnUrl);
            }
        }
        // The object passed in has been changed as well, so its string now carries any added
        // parameters.
        return kgoLoginUrl.getUriString();
    }

    @Nullable
    public static String getDecodedExtra(Bundle extras, String paramName) {
        // Returns null both when the key is absent and when decoding fails. URLDecoder turns %XX
        // sequences and plus signs into characters; for example, a%2Fb+c becomes "a/b c".
        if (!extras.containsKey(paramName)) return null;
        try {
            return URLDecoder.decode(extras.getString(paramName), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + extras.getString((paramName)));
        }
        return null;
    }

    @Nullable
    public static String getDecodedParam(KgoUrlAlias kgoUrl, String paramName) {
        // Same decoding as getDecodedExtra, reading the parameter from the URL instead of a
        // Bundle.
        if (!kgoUrl.hasParam(paramName)) return null;
        try {
            return URLDecoder.decode(kgoUrl.getQueryValue(paramName), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + kgoUrl.getQueryValue((paramName)));
        }
        return null;
    }

    /**
     * Determines referer url of the supplied url and of the context activity
     *
     * @param parentActivity   activity with the src url
     * @return the determined referer
     */
    public static String resolveRefererUrl(ModuleActivity parentActivity,
                                           KgoUrlAlias loginKgo) {
        // make prefs writable
        SharedPreferences.Editor globalPrefs = KurogoSettings.getGlobalPrefs().edit();

        // use either the navigation parent argument, or previous fragment url
        Fragment contentFragment = parentActivity.getContentFragment();

        // An empty string, not null, means no referer. prepareLoginReturn then adds an empty
        // referer parameter if none is present.
        String refererUrl = "";
        // if the back stack is empty and the current fragment isn't a login fragment
        // then return nothing.
        if (parentActivity.getSupportFragmentManager().getBackStackEntryCount() == 0
                && !(contentFragment instanceof LoginFragment)) {
            globalPrefs.remove("_kgologin_referer_url").apply();
            // prepareLoginReturn sets this tag before calling here, so this true replaces a null
            // set there.
            parentActivity.getToolbar().setTag(R.id.loginLoader, true);
            return refererUrl;
        }

        // ensure a stale refer url isn't used
        if (UrlRouter.navigatingBack) {
            globalPrefs.remove("_kgologin_referer_url").apply();
        }

        // no referer set, try using args
        if (contentFragment != null) {
            // A navigation parent that resolves takes precedence over the fragment's own
            // arguments.
            if (loginKgo.hasParam("_kgourl_navigationparent")) {
                KgoUrl navParent = UrlRouter.resolveNavParent(loginKgo);
                if (navParent != null) {
                    refererUrl = navParent.getUriString();
                }
            }

            // if no refer url grab url from origin
            if (TextUtils.isEmpty(refererUrl)) {
                Bundle argsSrcFragment = contentFragment.getArguments();
                if (argsSrcFragment != null && argsSrcFragment.containsKey("url")) {
                    refererUrl = argsSrcFragment.getString("url");
                } else if (contentFragment instanceof WebViewFragment) {
                    // Without a url argument, only a WebViewFragment supplies a fallback: its
                    // navigation group URL.
                    KgoUrl previousUrl = UrlRouter.navGroupUrlOf((WebViewFragment) contentFragment);
                    if (previousUrl != null) {
                        refererUrl = previousUrl.getUriString();
                    }
                }
            }
        }

        // Only a non-empty result is stored. An empty one leaves any earlier value in place unless
        // it was removed above.
        if (!TextUtils.isEmpty(refererUrl)) {
            globalPrefs.putString("_kgologin_referer_url", refererUrl)
                    .apply();
        }

        String message = "refer is: " + refererUrl;
        // A null content fragment with a non-empty back stack also yields an empty string.
        return refererUrl;
    }
}
