/*
 * Dialog button listener that passes its stored Kotlin callback to UrlRouter.invokeAction when the
 * login dialog's cancel choice is clicked.
 */
package app.navigation;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class LoginCancelListener implements DialogInterface.OnClickListener {
    public final Function0 callback;

    public LoginCancelListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are ignored, so every button this listener is attached
        // to acts the same.
        UrlRouter.invokeAction(callback);
    }
}
