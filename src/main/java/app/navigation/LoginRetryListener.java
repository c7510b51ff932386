/*
 * Dialog button listener for the login retry choice: a click hands the stored callback to
 * UrlRouter.invokeIgnoringResult.
 */
package app.navigation;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class LoginRetryListener implements
        DialogInterface.OnClickListener {
    public final Function0 callback;

    public LoginRetryListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the index of the clicked button are not used, and neither is any result
        // of the callback.
        UrlRouter.invokeIgnoringResult(callback);
    }
}
