/*
 * Prompts for a user name and password when a page needs HTTP authentication, and hands the answer
 * to the pending request held in callback. newInstance stores the host and an optional realm in
 * the fragment arguments, and onCreateDialog reads them back to build the title and message and to
 * wire the two buttons. Both buttons end in HttpAuthenticator.loginFromDialog: with the typed pair
 * when both fields are filled, and with nulls on cancel or incomplete input. When the dialog goes
 * away, onDismiss clears the activity's auth-dialog flag and resumes the visible content fragment.
 * callback is a public field set from outside, and each button passes it on as it stands.
 */
package app.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.R;
import app.auth.HttpAuthenticator;
import app.util.AlertFactory;
import welbemex.kurogo.activity.ModuleActivity;

public class BasicAuthDialog extends AppCompatDialogFragment {
    public static final String TAG = BasicAuthDialog.class.getSimpleName();
    // pending authentication answered by this dialog
    public HttpAuthenticator.PendingAuth callback;

    /**
     * The host and realm go into the argument bundle so that they survive the fragment being
     * recreated. An empty or null realm is left out rather than stored, which is why
     * onCreateDialog tests for the key before reading it.
     */
    public static BasicAuthDialog newInstance(String host, String realm) {
        Bundle args = new Bundle();
        args.putString("host", host);
        if (!TextUtils.isEmpty(realm)) {
            args.putString("realm", realm);
        }
        BasicAuthDialog ret = new BasicAuthDialog();
        ret.setArguments(args);
        return ret;
    }

    /**
     * Retains the instance before the style is set; both must happen before the dialog
     * itself is built.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes also keeps callback, which lives only
        // in this field and not in the arguments.
        setRetainInstance(true);
        // Style 0 is the normal dialog style, and passing getTheme() keeps the fragment's current
        // theme.
        setStyle(0, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        final String host = args.getString("host");
        final String realm = args.containsKey("realm") ? args.getString("realm") : null;
        // With host a.b the title is the append_credentials text, a space, and a.b. With no host
        // the title is only the credentials text.
        String title = TextUtils.isEmpty(host)
            ? getString(R.string.credentials)
            : getString(R.string.append_credentials)+" "+host;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (!TextUtils.isEmpty(realm)) {
            // realm as title, credentials prompt as message
            builder.setTitle(realm);
            builder.setMessage(title);
        } else {
            builder.setTitle(title);
        }
        final View view = LayoutInflater.from(getContext())
                .inflate(R.layout.basic_auth_form, null);
        builder.setView(view);
        // The activity is captured once here and used by both listeners, so the cast assumes the
        // host activity is a ModuleActivity.
        final ModuleActivity activity = (ModuleActivity)getActivity();
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                Log.i(TAG, "basic auth user name or password dialog cancelled");
                // On cancel, the content fragment is resumed only if it is laid out or visible and
                // already has a web view, so the page behind the dialog carries on.
                BaseWebFragment currentFragment =
                        (BaseWebFragment)activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (null != currentFragment) {
                    if (currentFragment.isInLayout() || currentFragment.isVisible()) {
                        if (null != currentFragment.webView) {
                            currentFragment.onResume();
                        }
                    }
                }

                // no credentials: the login was cancelled
                HttpAuthenticator.loginFromDialog(null, null,
                    null, callback);

                // Dismissing leads to onDismiss below, which clears the activity's dialog flag and
                // resumes the content fragment again if it is visible.
                BasicAuthDialog.this.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                EditText usernameText =
                        (EditText) view.findViewById(R.id.basic_auth_username_text);
                EditText passwordText =
                        (EditText) view.findViewById(R.id.basic_auth_password_text);
                // Surrounding whitespace is trimmed from the user name, so a name of only spaces
                // counts as empty; the password is sent as typed.
                String username = usernameText.getText().toString().trim();
                String password = passwordText.getText().toString();
                // Only a complete pair is sent on; the alert closes on either button, so empty
                // input ends the login as cancel does.
                if ( (!TextUtils.isEmpty(username)) &&
                     (!TextUtils.isEmpty(password)) ) {
                    // Only this path passes the activity; both failure paths pass null for every
                    // argument except callback.
                    HttpAuthenticator.loginFromDialog(activity, username,
                            password, callback);
                    BasicAuthDialog.this.dismiss();
                } else {
                    // The credentials string is shown as a toast before the login is ended with no
                    // credentials.
                    AlertFactory.showToast(BasicAuthDialog.this.getString(R.string.credentials), 0);
                    HttpAuthenticator.loginFromDialog(null, null,
                        null, callback);
                }
            }
        });
        Dialog ret = builder.create();
        return ret;
    }

    /**
     * This runs after either button. While the activity is alive and not finishing, it clears the
     * auth-dialog flag and resumes the content fragment if that fragment is visible.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ModuleActivity activity = (ModuleActivity)getActivity();
        if ( (null != activity) && !activity.isFinishing()) {
            activity.setAuthDialogShowing(false);
            BaseWebFragment fragment = activity.getContentFragment();
            if ( (null != fragment) && (fragment.isVisible()) ) {
                fragment.onResume();
            }
        }
    }
}
