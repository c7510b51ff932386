/*
 * Completes a login by calling the auth return API and turning its answer into a result for a
 * LoginCallback. sendLoginReturn builds the return URL from the launch Bundle and adds the from
 * and referer URLs, taken from the Bundle or from saved prefs. It then fetches that URL with this
 * handler as the OkHttp callback. onResponse reports HTTP errors straight to the callback and
 * hands a successful body to the login persistor with a LoginResultAction that delivers the final
 * result. handleAction and notifyResult are static helpers for the cancel and logout actions and
 * for reporting a status carried in the Bundle.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import h.a.biometric.LoginPersistor;
import h.a.biometric.LoginPersistorImpl;
import h.a.biometric.LoginResult;
import app.error.ErrorHandler;
import app.navigation.UrlRouter;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlCreator;
import app.kgo.url.MutableKgoUrl;
import app.util.LoginUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Passed as a callback for an HTTP request to the auth return API to complete the login.
 */
public class LoginHandler implements Callback {

    private static final String TAG = LoginHandler.class.getSimpleName();

    public final Bundle args;
    public final SharedPreferences prefs;
    /**
     * Weak, so a pending request does not keep the activity alive; onResponse stops when the
     * reference has been cleared.
     */
    public final WeakReference<LoginCallback> activityRef;

    public interface LoginCallback {
        /**
         * Call when the entire login process is complete
         * @param url a URL to display to the user (error or success)
         * @param loginSuccessful whether the login succeeded
         */
        void onLoginResult(String url, boolean loginSuccessful);
    }

    public LoginHandler(LoginCallback activity,
                        Bundle params,
                        SharedPreferences preferences) {
        args = params;
        activityRef = new WeakReference<>(activity);
        prefs = preferences;
    }

    /**
     * Passes the completed login information back to the auth return api.
     */
    public void sendLoginReturn() {
        KgoUrl loginReturn;
        String data;

        try {
            // Cleared first, so the pending flag is dropped even when the return API is missing or
            // building the URL throws.
            UrlRouter.loginPending = false;
            loginReturn = KgoUrlCreator.INSTANCE.create(
                    args.getString("_kgologin_return_api"));
            if (loginReturn == null) {
                Log.e(TAG, "Login return API not specified");
                return;
            }

            data = LoginUtils.getDecodedExtra(args, "_kgologin_from_url");
            // An empty Bundle value falls back to the saved pref; a value found either way is
            // added once, and the pref is removed so a later login does not reuse it.
            if (TextUtils.isEmpty(data)) {
                data = prefs.getString("_kgologin_from_url", "");
            }
            if (!TextUtils.isEmpty(data)) {
                ((MutableKgoUrl) loginReturn).addQueryParam("_kgologin_from_url", data);
                prefs.edit().remove("_kgologin_from_url").apply();
            }

            data = LoginUtils.getDecodedExtra(args, "_kgologin_referer_url");
            if (TextUtils.isEmpty(data)) {
                data = prefs.getString("_kgologin_referer_url", null);
            }

            if (!TextUtils.isEmpty(data)) {
                ((MutableKgoUrl) loginReturn).addQueryParam("_kgologin_referer_url", data);
                prefs.edit().remove("_kgologin_referer_url").apply();
            }

            // With the callback gone nothing is sent, since no one would receive the result.
            if (activityRef.get() != null) {
                HttpClient.fetch(loginReturn.getUriString(), this);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Utility static method that performs cleanup actions. Returns false if the login should
     * be aborted.
     */
    public static boolean handleAction(boolean clearLoginPrefs,
                                LoginCallback callback,
                                Bundle args,
                                SharedPreferences prefs) {

        // A missing action, or any action other than cancel, lets the login go on; cancel reports
        // the Bundle status at once and stops.
        String action = args.getString("_kgologin_action");
        if (action == null) return true;

        switch (action) {
            case "cancel":
                UrlRouter.loginPending = false;
                notifyResult(callback, args);
                return false;

            case "logout":
                UrlRouter.loginPending = false;
                // Logout drops saved credentials for the Bundle's authority only when the caller
                // asks for it and the status is a success.
                if (clearLoginPrefs && LoginUtils.isLoginStatusSuccess(args)) {
                    LoginUtils.clearLoginPrefs(prefs,
                            args.getString("_kgologin_authority"));
                }
                break;
        }

        return true;
    }

    /**
     * Gets the login status from the specified bundle and passes the success or failure url
     * to the callback.
     */
    public static void notifyResult(LoginCallback callback, Bundle args) {
        // A success with no success URL is reported as a failure with a null URL; a failure passes
        // whatever failure URL the Bundle holds.
        if (LoginUtils.isLoginStatusSuccess(args)) {
            String url = LoginUtils.getDecodedExtra(args, "_kgologin_success_url");
            if (TextUtils.isEmpty(url)) {
                callback.onLoginResult(null, false);
            } else {
                callback.onLoginResult(url, true);
            }

        } else {
            callback.onLoginResult(LoginUtils.getDecodedExtra(args,
                    "_kgologin_failure_url"), false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure");
        // In the background no error screen is shown; in the foreground the callback is cast to
        // Context for ErrorHandler, so it must be one.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "user left app, no way to return");
            return;
        }
        ErrorHandler.handle((Context) activityRef.get());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (PageRequestInterceptor.isNullOrTimeout(response)) {
            return;
        }

        LoginCallback caller = activityRef.get();
        if (caller == null) {
            Log.w(TAG, "user left activity, no way to return");
            response.close();
            return;
        }

        // Marked before the status check, so both the error path and the success path count as a
        // return from login.
        UrlRouter.setReturningFromLogin(true);
        if ( !response.isSuccessful() ) {
            Log.w(TAG, "login connection error: "
                    + response.code() + ": " + response.message());

            // With a status in the Bundle the failure URL is used; without one the callback gets a
            // null URL.
            if (args.containsKey("_kgologin_status")) {
                caller.onLoginResult(LoginUtils.getDecodedExtra(args,
                        "_kgologin_failure_url"), false);
            } else {
                caller.onLoginResult(null, false);
            }
            response.close();

        } else if (response.body() != null){

            // The body is read fully and the response closed before parsing, so the persistor
            // works only on the string.
            String data = response.body().string();
            response.close();

            LoginResult loginResult = new LoginResult(data);

            ((LoginPersistorImpl) LoginPersistor.Companion.getPersistor()).handleLoginResult(loginResult,
                    new LoginResultAction(this, caller, loginResult));
        }
    }
}
