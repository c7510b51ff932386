/*
 * Negative button of that rationale dialog. It saves the refusal globally so later checks skip the
 * prompt, dismisses the dialog, and fetches the site without location params for the task's
 * activity.
 */
package app.browser;

import android.content.DialogInterface;

import app.settings.KurogoSettings;

public class PermissionRefusedListener implements DialogInterface.OnClickListener {
    public final LocationPermissionTask task;

    public PermissionRefusedListener(final LocationPermissionTask task)
    {
        this.task = task;
    }

    @Override 
    public void onClick(DialogInterface dlg, int index) {
        KurogoSettings.saveGlobalBoolean("locationPermissionsRefused", true); // user refused location access permissions
        dlg.dismiss();
        SplashFragment.fetchSite(task.activity);
    }
}
