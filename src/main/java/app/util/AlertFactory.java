/*
 * Builds and shows the app's dialogs and toasts through static helpers that work on either a
 * passed activity or the application instance's current activity. Remote alerts go through
 * showRemoteAlert, which records the params in lastAlertParams and posts an AlertRunnable to the
 * UI thread. AlertRunnable shares alertShowing and lastAlertParams, and AlertDismissListener
 * clears them, so together they decide whether a repeat request is shown. The permission and
 * settings dialogs reuse the three static click listeners, two of which leave the current activity
 * for a system settings screen.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.R;
import app.auth.HelloTask;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class AlertFactory {

    /**
     * Params of the latest remote alert request, compared by content with each new request. It is
     * volatile because showRemoteAlert may write it on one thread while AlertRunnable reads it on
     * the UI thread.
     */
    public static volatile Map<String, String> lastAlertParams;
    /**
     * AlertRunnable sets this true right before an alert is shown, and it is cleared again, along
     * with lastAlertParams, when that alert is dismissed.
     */
    public static volatile boolean alertShowing;

    /**
     * Dismisses the dialog, opens this app's details page in system settings, then finishes the
     * current activity. The package URI built from the application's package name picks out this
     * app's own page.
     */
    public static final OnClickListener appSettingsListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", KurogoApplication.instance.getPackageName(), null));
            KurogoApplication.instance.getCurrentActivity().startActivity(appSettings);
            KurogoApplication.instance.getCurrentActivity().finish();
        }
    };

    public static final OnClickListener locationSettingsListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            KurogoApplication.instance.getCurrentActivity().startActivity(locationSettings);
            KurogoApplication.instance.getCurrentActivity().finish();
        }
    };

    public static final OnClickListener dismissListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Builds the Play services error dialog for errorCode on the current activity and shows it on
     * the UI thread. The parameter named onClickListener is installed as the dismiss listener, and
     * either listener may be null.
     */
    public static void showErrorDialog(final int errorCode,
                                       @Nullable DialogInterface.OnDismissListener onClickListener,
                                       @Nullable DialogInterface.OnCancelListener onCancelListener) {
        // The dialog needs an activity to be built; with none current nothing is shown.
        if (KurogoApplication.instance.getCurrentActivity() == null) {
            return;
        }
        final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(KurogoApplication.instance
                .getCurrentActivity(), errorCode, 99, null);
        dialog.setOnCancelListener(onCancelListener);
        dialog.setOnDismissListener(onClickListener);
        if (KurogoApplication.instance.getCurrentActivity() != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            };
            KurogoApplication.instance.getCurrentActivity().runOnUiThread(r);
        }
    }

    /**
     * The -1 icon fails showAlertDialog's iconRes > 0 check, so no icon is set. The null listener
     * makes the OK button dismiss and start a HelloTask.
     */
    public static void showMessage(AppCompatActivity activity, String title, String message) {
        AlertFactory.showAlertDialog(activity, title, message, -1, null);
    }

    /**
     * Builds the alert without showing it, so callers can add buttons first. Going through here is
     * what gets each dialog tracked by a ModuleActivity.
     */
    public static AlertDialog createAlert(AppCompatActivity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message);
        AlertDialog alert = builder.create();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).trackDialog(alert);
        }

        return alert;
    }

    /**
     * Uses the application context and shows nothing while the app is in the background. Posting
     * through the current activity lets code running off the UI thread, such as a task's
     * background step, call it.
     */
    public static void showToast(final String message, final int duration) {
        if (KurogoApplication.isInForeground()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(KurogoApplication.instance, message, duration).show();
                }
            };
            KurogoApplication.instance.getCurrentActivity().runOnUiThread(r);
        }
    }

    /**
     * Returns a connection error dialog without showing it. Settings opens wireless settings and
     * keeps the activity. Cancel checks the network again: it finishes the activity if the network
     * is still down, or routes it to the splash if the network is back.
     */
    public static AlertDialog showNoConnectionDialog(final ModuleActivity activity) {
        AlertDialog.Builder noConnAlert = new AlertDialog.Builder(activity);
        noConnAlert.setTitle(R.string.error_not_connected);
        // not cancelable
        noConnAlert.setCancelable(false);
        noConnAlert.setMessage(R.string.error_not_connected_detail);

        noConnAlert.setPositiveButton(R.string.common_settings, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                activity.startActivity(settingsIntent);
            }
        });

        noConnAlert.setNegativeButton(android.R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!KurogoApplication.isNetworkAvailable(activity)) {
                    activity.finish();
                }
                else {
                    UrlRouter.showSplash(activity, true);
                }
            }
        });

        return noConnAlert.create();
    }

    // skip when the same alert is already showing
    public static synchronized void showRemoteAlert(HashMap<String,String> params) {

        // equals compares map contents, so a fresh map with equal entries counts as the same
        // alert. synchronized keeps this check and the write below together when callers race.
        if (alertShowing && params.equals(lastAlertParams)) {
            return;
        }

        lastAlertParams = params;

        Runnable r = new AlertRunnable(params);
        // The dialog is built and shown later, on the UI thread, by AlertRunnable.run; posting it
        // needs a current activity.
        KurogoApplication.instance.getCurrentActivity().runOnUiThread(r);
    }

    /**
     * Picks the layout from which texts are present. An empty body moves the title into the
     * message, e.g. ("Saved", "") shows just Saved with no title. A body with a title gets both,
     * and a body with an empty title gets only the message.
     */
    public static AlertDialog.Builder newAlertBuilder(Context context, String title, String bodyText) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        if (TextUtils.isEmpty(bodyText)) {
            alertBuilder.setMessage(title);
        } else if (!TextUtils.isEmpty(title)) {
            alertBuilder.setTitle(title).setMessage(bodyText);
        } else {
            alertBuilder.setMessage(bodyText);
        }

        return alertBuilder;
    }

    /**
     * Shows nothing when title or activity is null or the activity is finishing; an empty title
     * still shows, as in newAlertBuilder. An iconRes of zero or less sets no icon, and a null
     * listener becomes one that dismisses and starts a HelloTask.
     */
    public static void showAlertDialog(final AppCompatActivity activity, String title, String message,
                                       int iconRes, DialogInterface.OnClickListener listener) {
        if (title != null && activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertBuilder = newAlertBuilder(activity, title, message);
            if (iconRes > 0) {
                alertBuilder.setIcon(iconRes);
            }
            String okButtonTitle = activity.getString(android.R.string.ok);
            final DialogInterface.OnClickListener mListener = listener == null ? new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new HelloTask(activity).execute();
                }
            } : listener;
            alertBuilder.setNeutralButton(okButtonTitle, mListener);
            final AlertDialog alertDialog = alertBuilder.create();
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity)activity).trackDialog(alertDialog);
            }
            alertDialog.show();
        }
    }

    /**
     * The body depends on the AppRequiresGeolocation pref, read as false when there are no prefs.
     * The positive button depends on shouldShowRequestPermissionRationale: Retry when it is true,
     * Settings with appSettingsListener when it is false.
     */
    public static void showLocationPermissionDialog(final AppCompatActivity activity,
                                                    OnClickListener retryClickListener,
                                                    OnClickListener continueClickListener) {
        AlertDialog permDialog;
        // When geolocation is required, the body also follows the rationale flag: the retry
        // wording when true and the no-retry wording when false. This keeps the text matching the
        // button set below.
        if (KurogoSettings.getAppPrefs() != null && KurogoSettings.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {
            permDialog =
                    createAlert(activity, activity.getString(R.string.location_title),
                            activity.getString(ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) ? R.string.location_perm_rqrd_body : R.string.location_perm_rqrd_body_no_retry));
        } else {
            permDialog =
                    createAlert(activity, activity.getString(R.string.location_title),
                            activity.getString(R.string.location_perm_body));
        }

        permDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), continueClickListener);
        // The flag is false both before the first request and once further prompts are blocked, so
        // in both cases the user gets the settings route instead of a retry.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            permDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_retry), retryClickListener);
        } else {
            permDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), appSettingsListener);
        }
        // A touch outside cannot close it, but the dialog stays cancelable, so the back key still
        // can.
        permDialog.setCanceledOnTouchOutside(false);
        permDialog.show();
    }

    public static void showLocationServicesDialog(final AppCompatActivity activity, OnClickListener clickListener) {
        AlertDialog perm =
                createAlert(activity, activity.getString(R.string.location_services_title),
                        activity.getString(R.string.location_services_rqrd_body));

        perm.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), clickListener);
        perm.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), locationSettingsListener);
        perm.setCanceledOnTouchOutside(false);
        perm.show();
    }

    public static void showCameraDisabledDialog(final AppCompatActivity activity) {
        AlertDialog perm =
                createAlert(activity, activity.getString(R.string.camera_title),
                        activity.getString(R.string.camera_disabled_body));

        perm.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), dismissListener);
        perm.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), appSettingsListener);
        perm.show();
    }
}
