/*
 * Builds and shows one remote alert on the UI thread from a params map whose string values sit
 * under keys such as title, message, cancelButtonTitle, cancelButtonURL, confirmButtonTitle and
 * confirmButtonWebURL. AlertFactory.showRemoteAlert records the params and posts it. run marks
 * AlertFactory.alertShowing before showing, and resetAlertState, reached through
 * AlertDismissListener, clears both shared fields when the alert closes. Cancelling routes
 * cancelButtonURL to a hello or locate-site request carrying the URL's query values, while the
 * confirm button routes confirmButtonWebURL to a site switch or to those requests without them.
 */
package app.util;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.auth.ApiRequestTask;
import app.auth.HelloRequest;
import app.auth.HelloTask;
import app.kgo.url.KgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.navigation.UrlRouter;
import h.a.site.LocationTracker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public final class AlertRunnable implements Runnable {
    private static final String TAG = AlertRunnable.class.getSimpleName();

    /**
     * A raw map whose values are cast to String or CharSequence when read. A missing key gives
     * null, which TextUtils.isEmpty treats as empty.
     */
    public final HashMap params;

    public AlertRunnable(HashMap params) {
        this.params = params;
    }

    /**
     * Clearing both fields lets the next showRemoteAlert through, even when its params equal the
     * last ones.
     */
    public static void resetAlertState() {
        AlertFactory.alertShowing = false;
        AlertFactory.lastAlertParams = null;
    }

    @Override
    public void run() {
        // The alert needs an activity to be built; with none current by now nothing is shown.
        // The same params posted again before the first alert showed are not shown twice.
        if (KurogoApplication.instance.getCurrentActivity() == null
                || (AlertFactory.alertShowing && params.equals(AlertFactory.lastAlertParams))) {
            return;
        }
        final AlertDialog alert = AlertFactory.createAlert(KurogoApplication.instance.getCurrentActivity(),
                (String) params.get("title"), (String) params.get("message"));

        // Runs both on a real cancel, such as the back key, and from the negative button. Beyond
        // dismissing, it does nothing unless cancelButtonURL parses to a URL with a path.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (!TextUtils.isEmpty((CharSequence) params.get("cancelButtonURL"))) {
                    KgoUrl cancelKgoUrl = KgoUrlCreator.INSTANCE.create((String) params.get("cancelButtonURL"));
                    if (cancelKgoUrl != null) {
                        String path =  cancelKgoUrl.getPath();
                        if (path != null) {
                            // Query values from the cancel URL are written into LocationTracker's
                            // params map, each as a one-element list, replacing any existing entry
                            // for that key.
                            Map<String, List<String>> urlParams = LocationTracker.getInstance().getParams();
                            try {
                                Set<String> keys = cancelKgoUrl.getQueryParams().keySet();
                                Iterator<String> keyIt = keys.iterator();
                                while (keyIt.hasNext()) {
                                    String key = keyIt.next();
                                    String value = cancelKgoUrl.getQueryValue(key);
                                    if (value != null) {
                                        urlParams.put(key, Collections.singletonList(value));
                                    }
                                }
                            } catch (Exception e) {
                                // An exception ends the copy at that key. Values copied earlier
                                // stay in the map, and the request below is still sent.
                                String s = "Exception in " + "parseAlertDialog" + ": " + e.getMessage();
                            }
                            if (path.contains("/kurogo/hello.json")) {
                                if (!HelloRequest.helloInFlight) {
                                    new HelloTask(KurogoApplication.instance.getCurrentActivity(), urlParams).execute();
                                }
                            } else if (path.contains("/kurogo/locatesite.json")) {
                                ApiRequestTask task = new ApiRequestTask(KurogoApplication.instance.getCurrentActivity(), urlParams);
                                // The observer removes itself on the first completion, so it runs
                                // once. It then shows the splash with false on whatever activity
                                // is current by then, if that is a ModuleActivity.
                                task.completion.addObserver(new Function1<Unit, Unit>() {
                                    @Override
                                    public Unit invoke(Unit result) {
                                        task.completion.removeObserver(this);
                                        AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
                                        if ((activity instanceof ModuleActivity)) {
                                            UrlRouter.showSplash((ModuleActivity) activity, false);
                                        }
                                        return Unit.INSTANCE;
                                    }
                                });
                                task.execute(new Void[0]);
                            }
                        }
                    }
                }
            }
        };

        alert.setOnCancelListener(cancelListener);
        alert.setCancelable(true);

        if (!TextUtils.isEmpty((CharSequence) params.get("cancelButtonTitle"))) {
            alert.setButton( DialogInterface.BUTTON_NEGATIVE, (CharSequence) params.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A button click dismisses rather than cancels the dialog, so the cancel
                    // listener is called directly here.
                    cancelListener.onCancel(dialog);
                }
            });
        }

        final String confirmWebURLParam = "confirmButtonWebURL";
        // Without a confirm URL there is no positive button; confirmButtonTitle is not checked
        // here.
        if (!TextUtils.isEmpty((CharSequence) params.get(confirmWebURLParam))) {
            alert.setButton( DialogInterface.BUTTON_POSITIVE, (CharSequence) params.get("confirmButtonTitle"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    final String confirmButtonWebURL = (String) params.get(confirmWebURLParam);
                    KgoUrlAlias confirm = KgoUrlCreator.INSTANCE.create(confirmButtonWebURL);

                    if (confirm != null) {
                        if (confirm.isSiteSwitch()) {
                            // The API request in progress, if any, is cancelled before the switch.
                            AsyncTask currentTask = ApiRequestTask.current;
                            if (currentTask != null) {
                                currentTask.cancel(true);
                            }
                            UrlRouter.handleSiteSwitch(KurogoApplication.instance.getCurrentActivity(),
                                    confirm);
                            Log.w(TAG, "site switch time");
                        } else {
                            String path = confirm.getPath();
                            if (path != null) {
                                if (path.contains("/kurogo/hello.json")) {
                                    if (!HelloRequest.helloInFlight) {
                                        // Unlike the cancel route, these confirm requests carry no
                                        // URL query values.
                                        new HelloTask(KurogoApplication.instance.getCurrentActivity()).execute();
                                    }
                                } else if (path.contains("/kurogo/locatesite.json")) {
                                    new ApiRequestTask(KurogoApplication.instance.getCurrentActivity()).execute();
                                }
                            }
                        }
                    }
                }
            });
        }

        // The dismiss listener also runs after a cancel, so every way of closing the alert resets
        // the shared state.
        alert.setOnDismissListener(AlertDismissListener.INSTANCE);

        if ( KurogoApplication.instance.getCurrentActivity() != null &&
                !KurogoApplication.instance.getCurrentActivity().isFinishing()) {
            // alertShowing is set only when the dialog is really shown. With a finishing activity,
            // the built dialog is dropped and the shared state stays as it was.
            AlertFactory.alertShowing = true;
            alert.show();
        }
    }
}
