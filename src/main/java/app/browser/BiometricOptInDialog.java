/*
 * Shows a dialog asking the user whether to turn on stored login for the current site. The title
 * and prompt are biometric-specific when the biometric manager reports it can authenticate, or
 * when biometric hardware exists and the keyguard is secured; otherwise generic text is used.
 * Tapping yes starts an encrypt service with the arguments stored under TAG and "loginTokenAPI",
 * picking the V23 service on Android M and later. Every dismissal ends in onDismiss, which passes
 * the "returnURL" argument to the callback held in the static callerRef. callerRef must therefore
 * be assigned before the dialog can be dismissed.
 */
package app.browser;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.R;
import app.auth.LoginHandler;
import biometric.BiometricCapability;
import biometric.BiometricPrefs;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import app.kgo.biometric.BiometricOptions;
import h.a.site.Site;
import app.settings.KurogoSettings;

import java.lang.ref.WeakReference;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class BiometricOptInDialog extends AppCompatDialogFragment implements
    DialogInterface.OnClickListener {
    /**
     * Static and shared by every instance of the dialog. It is weak, so the dialog does not keep
     * the caller alive; if the caller has been collected, onDismiss only logs an error.
     */
    public static WeakReference<LoginHandler.LoginCallback> callerRef;
    public static final String TAG = BiometricOptInDialog.class.getSimpleName();

    public static String hostTitle(String bundleHostString) {
        return bundleHostString + Uri.parse(Site.homeUrl).getHost();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance is retained; style 0 keeps the dialog's current theme.
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(0, getTheme());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Context dialogContext = getContext();
        String title;
        int bodyResourceId;
        // Without a context no capability can be checked, so the generic opt-in text is shown.
        if (dialogContext == null) {
            title = getString(R.string.opt_title);
            bodyResourceId = R.string.opt_body;
        } else {
            BiometricPrefs prefsFromContext = new BiometricPrefs(dialogContext);
            BiometricCapability capability = BiometricOptions.biometricOptions(dialogContext);

            boolean isUnmanagedHardwareEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A result of 0 is the success code of canAuthenticate. Below M this check is
                // skipped, so only the keyguard path below can enable the biometric text.
                isUnmanagedHardwareEnabled = prefsFromContext.biometricManager.getValue().canAuthenticate() == 0;
            }

            boolean systemSupported = isUnmanagedHardwareEnabled;
            // The keyguard fallback is checked only when biometric hardware is present. Below M,
            // maybeKeyguard stays false, so systemSupported stays false.
            if (!systemSupported) {
                if (capability.hasBiometricHardware) {
                    // fall back to the device keyguard when it is secured
                    boolean maybeKeyguard = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        KeyguardManager kg = ContextCompat.getSystemService(
                            prefsFromContext.context, KeyguardManager.class
                        );
                        if (kg != null) {
                            maybeKeyguard = kg.isDeviceSecure();
                        }
                    }
                    systemSupported = maybeKeyguard;
                }
            }

            if (systemSupported) {
                int titleResourceId = R.string.biometric_challenge_authentication_title_format;
                String appName = KurogoSettings.getAppName();

                // The title format resource takes the app name as its single argument.
                title = getResources().getString(
                    titleResourceId, appName
                );
                bodyResourceId = R.string.biometric_challenge_optin_prompt;
            } else {
                title = getString(R.string.opt_title);
                bodyResourceId = R.string.opt_body;
            }

        }

        // Both buttons send their clicks to onClick in this class, so the button code decides the
        // action.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(bodyResourceId);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.no, this);
        builder.setPositiveButton(R.string.yes, this);
        builder.setOnDismissListener(this);
        return builder.create();
    }
    @Override
    public void onClick(final DialogInterface dialogInterface,
                        final int whatWasClicked) {
        // Positive starts the encrypt service and then dismisses. Negative only dismisses. Any
        // other button code does nothing.
        switch (whatWasClicked) {
            case DialogInterface.BUTTON_POSITIVE:
                // The fragment arguments must be present here, because the service intent is built
                // from the values stored under the TAG key and under "loginTokenAPI".
                Bundle arguments = getArguments();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getContext().startService(
                        EncryptServiceV23.createIntent(
                            getContext(), arguments.getString(TAG),
                            arguments.getString("loginTokenAPI")
                        )
                    );
                } else {
                    getContext().startService(
                        EncryptService.createIntent(
                            getContext(), arguments.getString(TAG),
                            arguments.getString("loginTokenAPI")

                        )
                    );
                }
                dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
            default: break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback receives true no matter which button closed the dialog or whether it was
        // cancelled.
        if (BiometricOptInDialog.callerRef.get() != null) {
            BiometricOptInDialog.callerRef.get().onLoginResult(
                getArguments().getString("returnURL"),
                true);
        } else {
            Log.e(TAG, "calling object is null");
        }
    }
}
