/*
 * Shows the site-switch failure alert on the given activity. Its button handler resets to the
 * default site and then runs a new HelloTask, so a fresh hello is sent for that site.
 */
package app.auth;

import androidx.appcompat.app.AppCompatActivity;

import app.R;
import h.a.site.Site;
import app.util.AlertFactory;

public class SiteSwitchErrorRunnable implements Runnable {
    public final AppCompatActivity activity;

    public SiteSwitchErrorRunnable(HelloRequest hr, AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertFactory.showAlertDialog(activity,
                activity.getString(R.string.error_site_switch_failed),
                activity.getString(R.string.error_site_switch_failed_description), -1,
                (dialog, which) -> {
                    Site.resetToDefaultSite();
                    new HelloTask(activity).execute();
                });
    }
}
