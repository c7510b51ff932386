/*
 * Runs the post-login navigation to a target URL. A ModuleActivity routes the authenticated URL in
 * place; any other activity restarts the module at the target and clears the pending-login flag.
 */
package app.navigation;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.kgo.url.KgoUrlAlias;

import welbemex.kurogo.activity.ModuleActivity;

public final class LoginRunnable implements Runnable {
    private static final String TAG = LoginRunnable.class.getSimpleName();
    public final AppCompatActivity activity;
    public final KgoUrlAlias target;

    public LoginRunnable(AppCompatActivity activity, KgoUrlAlias target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void run() {
        // Only a ModuleActivity can route in place; any other AppCompatActivity needs a fresh
        // module activity.
        if (activity instanceof ModuleActivity) {
            UrlRouter.routeAuthenticatedUrl((ModuleActivity) activity, target);
        } else {
            Log.w(TAG, "login creates new Module Activity");
            UrlRouter.restartModule(activity, target.getUrl());
            // The flag is cleared only on the restart path; routeAuthenticatedUrl is left to
            // handle it on the other path.
            UrlRouter.loginPending = false;
        }

    }
}
