package app.navigation;

import android.content.DialogInterface;

/**
 * Dialog button listener that runs the stored callback through UrlRouter.invokeAction.
 */
public final class LoginCancelListener implements DialogInterface.OnClickListener {
    public final g.o.b.a callback;

    public LoginCancelListener(g.o.b.a callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UrlRouter.invokeAction(callback);
    }
}
