package app.navigation;

import android.content.DialogInterface;

/**
 * Dialog button listener that reruns the stored callback and discards its result.
 */
public final class LoginRetryListener implements
        DialogInterface.OnClickListener {
    public final g.o.b.a callback;

    public LoginRetryListener(g.o.b.a callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UrlRouter.invokeIgnoringResult(callback);
    }
}
