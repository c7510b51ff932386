/*
 * Positive button of the location rationale dialog shown by LocationPermissionTask. It dismisses
 * the dialog and opens the system fine-location request, whose result goes to the task fragment's
 * permissionCallback.
 */
package app.browser;

import android.Manifest;
import android.content.DialogInterface;

import app.util.PermissionUtils;

public class PermissionGrantedListener implements DialogInterface.OnClickListener {
    public final LocationPermissionTask task;

    public PermissionGrantedListener(final LocationPermissionTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dlg, int index) {
        dlg.dismiss();
        PermissionUtils.requestPermission(task.activity, Manifest.permission.ACCESS_FINE_LOCATION, task.fragment.permissionCallback);
    }
}
