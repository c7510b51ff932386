/*
 * Runs after the login persistor has handled a LoginResult and decides which URL and outcome reach
 * the LoginCallback, or whether to offer biometric sign-in first. On a secure device, an explicit
 * failed login clears saved login prefs and reports the result's return URL. A successful login
 * with a token API and no stored token shows BiometricOptInDialog instead of reporting. Otherwise
 * the result's return URL, the Bundle's status, or a null failure is reported, in that order.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import h.a.biometric.LoginResult;
import app.browser.BiometricOptInDialog;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;
import app.util.LoginUtils;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LoginResultAction implements Function0 {
    private static final String TAG = LoginResultAction.class.getSimpleName();

    public final LoginHandler owner;
    public final LoginHandler.LoginCallback callback;
    public final LoginResult loginResult;

    public LoginResultAction(LoginHandler owner,
                      LoginHandler.LoginCallback callback,
                      LoginResult loginResult) {
        this.owner = owner;
        this.callback = callback;
        this.loginResult = loginResult;
    }

    @Override
    public Object invoke() {

        LoginHandler handler = owner;
        LoginHandler.LoginCallback activityRef = callback;
        final Bundle args = handler.args;
        SharedPreferences prefs = handler.prefs;

        // Read before anything changes, from the handler's prefs under the key hostTitle builds
        // from the result's authority; an existing entry skips the opt-in dialog.
        boolean tokenPresent = prefs.contains(BiometricOptInDialog.hostTitle(loginResult.authority));

        UrlRouter.loginPending = false;

        if (UrlRouter.isDeviceSecure((Context) activityRef)) {
            // Behavior for login failure
            Boolean success = loginResult.success;
            // Only an explicit false counts as failure here; a null success skips this block.
            if (success != null && !success && "login".equals(loginResult.action)) {

                // The result's authority is preferred, with the Bundle's as fallback, when
                // choosing which global login prefs to clear.
                String authority = loginResult.authority;
                if (authority == null) {
                    authority = args.getString("_kgologin_authority");
                }

                LoginUtils.clearLoginPrefs(
                        KurogoSettings.getGlobalPrefs(), authority);

                // A failure with no return URL is only logged and continues to the general
                // reporting at the end.
                if (!TextUtils.isEmpty(loginResult.returnUrl)) {
                    activityRef.onLoginResult(loginResult.returnUrl, false);
                    return Unit.INSTANCE;
                } else {
                    Log.e(TAG, "login api return url empty");
                }
            }
        }

        if (!TextUtils.isEmpty(loginResult.tokenApi)
                && loginResult.action.equals("login")
                && activityRef != null
                && UrlRouter.isDeviceSecure((Context) activityRef)
                && loginResult.success) {

            // A missing return URL is replaced by the Bundle's success URL and written back, so
            // the dialog and the final report both use it.
            String url = loginResult.returnUrl;
            if (TextUtils.isEmpty(url)) {
                // if it's missing, we use the success url
                url = LoginUtils.getDecodedExtra(args, "_kgologin_success_url");
                loginResult.returnUrl = url;
            }
            if (!tokenPresent) {
                String title = loginResult.authority;
                String tokenApi = loginResult.tokenApi;
                String returnUrl = loginResult.returnUrl;

                try {
                    BiometricOptInDialog optInDialog = new BiometricOptInDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString(BiometricOptInDialog.TAG, title);
                    bundle.putString("loginTokenAPI", tokenApi);
                    bundle.putString("returnURL", returnUrl);

                    optInDialog.setArguments(bundle);
                    // The method returns without reporting, leaving the outcome to the dialog,
                    // which finds the callback through this static weak reference.
                    BiometricOptInDialog.callerRef = new WeakReference<>(activityRef);
                    optInDialog.show(((AppCompatActivity) activityRef).getSupportFragmentManager(),
                            BiometricOptInDialog.TAG);
                    return Unit.INSTANCE;

                } catch (Exception ex) {
                    // A failure to show the dialog is logged, and the callback gets the result as
                    // if no dialog were offered.
                    Log.e(TAG, "Exception creating OptOutDialog: " + ex.getMessage());
                    activityRef.onLoginResult(loginResult.returnUrl, loginResult.success);
                    return Unit.INSTANCE;
                }
            }
        }

        // Fallback order: the result's return URL with its success flag, then the Bundle status
        // through notifyResult, then a null URL as failure.
        if (!TextUtils.isEmpty(loginResult.returnUrl)) {
            if (activityRef != null) {
                activityRef.onLoginResult(loginResult.returnUrl, loginResult.success);
            }
        } else if (args.containsKey("_kgologin_status")) {
            LoginHandler.notifyResult(activityRef, args);
        } else {
            // this is a bad error state
            Log.e(TAG, "error with API call, no URL provided");
            if (activityRef != null) {
                activityRef.onLoginResult(null, false);
            }
        }

        return Unit.INSTANCE;
    }
}
