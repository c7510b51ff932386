package app.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;

import e.b.k.w;

import app.core.R;
import app.auth.HttpAuthenticator;
import app.util.AlertFactory;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Dialog that asks for a user name and password for a host and answers the pending authentication
 * held in callback with either the credentials or a cancellation.
 */
public class BasicAuthDialog extends w {
    public static final String TAG = BasicAuthDialog.class.getSimpleName();
    // pending authentication answered by this dialog
    public HttpAuthenticator.PendingAuth callback;

    /**
     * The realm is stored only when non-empty, so the dialog later tells "no realm" apart by key
     * presence alone.
     */
    public static BasicAuthDialog newInstance(String host, String realm) {
        Bundle args = new Bundle();
        args.putString("host", host);
        if (!TextUtils.isEmpty(realm)) {
            args.putString("realm", realm);
        }
        BasicAuthDialog ret = new BasicAuthDialog();
        ret.e(args);
        return ret;
    }

    /**
     * Marks the dialog cancelable before the style is set; both must happen before the dialog
     * itself is built.
     */
    @Override public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        d(true);
        a(0, e0);
    }

    @Override
    public Dialog f(Bundle savedInstanceState) {
        // Title is the bare credentials prompt when host is empty, otherwise that prompt followed
        // by a space and the host.
        super.f(savedInstanceState);
        Bundle args = j;
        final String host = args.getString("host");
        final String realm = args.containsKey("realm") ? args.getString("realm") : null;
        String title = TextUtils.isEmpty(host)
            ? a(R.string.credentials)
            : a(R.string.append_credentials)+" "+host;
        e.b.k.l.a builder = new e.b.k.l.a(i());
        // With a realm, the realm becomes the title and the host prompt moves to the message;
        // without one, the prompt alone is the title.
        if (!TextUtils.isEmpty(realm)) {
            // realm as title, credentials prompt as message
            AlertController.b_2 params = builder.a;
            params.f = realm;
            params.h = title;
        } else {
            builder.a.h = title;
        }
        final View view = LayoutInflater.from(i())
                .inflate(R.layout.basic_auth_form, null);
        builder.a(view);
        // Captured once here so both button handlers use the same activity even after the fragment
        // detaches.
        final ModuleActivity activity = (ModuleActivity)e();
        builder.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                Log.i(TAG, "basic auth user name or password dialog cancelled");
                // A visible or resumed web fragment is resumed again so its page state and nav
                // buttons refresh after cancelling.
                BaseWebFragment currentFragment =
                        (BaseWebFragment)activity.getSupportFragmentManager().a(R.id.content_frame);
                if (null != currentFragment) {
                    if (currentFragment.r || currentFragment.v()) {
                        if (null != currentFragment.webView) {
                            currentFragment.B();
                        }
                    }
                }

                // no credentials: the login was cancelled
                HttpAuthenticator.loginFromDialog((ModuleActivity) null, (String) null,
                    (String) null, callback);

                BasicAuthDialog.this.a(false, false);
            }
        });
        builder.b(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                EditText usernameText =
                        (EditText) view.findViewById(R.id.basic_auth_username_text);
                EditText passwordText =
                        (EditText) view.findViewById(R.id.basic_auth_password_text);
                // Surrounding whitespace is trimmed, so input of only spaces counts as empty.
                String username = usernameText.getText().toString().trim();
                String password = passwordText.getText().toString().trim();
                // The dialog stays open on empty input; only a complete pair is sent on and closes
                // the dialog.
                if ( (!TextUtils.isEmpty(username)) &&
                     (!TextUtils.isEmpty(password)) ) {
                    HttpAuthenticator.loginFromDialog(activity, username,
                            password, callback);
                    BasicAuthDialog.this.a(false, false);
                } else {
                    AlertFactory.show(BasicAuthDialog.this.a(R.string.credentials), 0);
                }
            }
        });
        Dialog ret = builder.a();
        return ret;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        // Dismissal that did not come through the buttons is still completed here.
        if (!this.j0) {
            a(true, true);
        }
        ModuleActivity activity = (ModuleActivity)e();
        // A finishing activity is left alone, so no fragment is resumed while it is being torn
        // down.
        if ( (null != activity) && !activity.isFinishing()) {
            activity.setAuthDialogShowing(false);
            BaseWebFragment fragment = activity.getCurrentFragment();
            if ( (null != fragment) && (fragment.v()) ) {
                fragment.B();
            }
        }
    }
}
