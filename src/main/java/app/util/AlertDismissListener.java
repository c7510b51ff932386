/*
 * Shared dismiss listener that clears AlertFactory's showing flag and last remote-alert params
 * through AlertRunnable.resetAlertState.
 */
package app.util;

import android.content.DialogInterface;

public final class AlertDismissListener implements DialogInterface.OnDismissListener {

    public static final AlertDismissListener INSTANCE = new AlertDismissListener();

    @Override
    public void onDismiss(DialogInterface dialog) {
        AlertRunnable.resetAlertState();
    }
}
