/*
 * OkHttp callback for a page request: it turns the response into a displayed fragment, a file
 * download, a back navigation or an error toast. It holds the activity weakly and checks it before
 * use, so a late response does nothing for a finished or destroyed activity. onResponse first
 * rebuilds the request from the final URL after redirects, then handleResponse chooses the outcome
 * from the status, the Location header and the MIME type. OkHttp calls back off the main thread,
 * so every UI change is posted with runOnUiThread.
 */
package app.navigation;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.R;
import app.auth.PageRequestInterceptor;
import app.browser.BaseWebFragment;
import app.error.ErrorHandler;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;
import app.kgo.url.MutableKgoUrl;
import app.page.PageOptions;
import app.util.DownloadTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class PageResponseCallback implements Callback {
    private static final String TAG = PageResponseCallback.class.getSimpleName();
    public final WeakReference<ModuleActivity> activityRef;
    public KgoUrlAlias request;

    public PageResponseCallback(ModuleActivity activity, KgoUrlAlias request) {
        // A weak reference stops a pending network call from keeping a closed activity in memory.
        activityRef = new WeakReference<>(activity);
        this.request = request;
    }

    /**
     * The extra text goes on a new line after the generic message: "timeout" gives the message, a
     * line break and "timeout", while an empty or null text gives the generic message alone.
     */
    public static void showError(final ModuleActivity activity, String err) {
        String msg = activity.getString(R.string.generic_error_description)
                + (TextUtils.isEmpty(err) ? "" : "\n" + err);
        activity.runOnUiThread(() -> {
            activity.updateBottomLoader(false);
            BaseWebFragment webFragment = activity.getContentFragment();
            if (webFragment != null && webFragment.isVisible()) {
                // Resuming a visible content fragment restores its state after the loader is
                // hidden.
                webFragment.onResume();
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure in Fragment Manager");
        // Failures that arrive while the app is in the background are only logged.
        if (KurogoApplication.isInForeground()) {
            handleFailure(e, activityFrom(activityRef));
        }
    }

    /**
     * The composed message is only logged; an auth failure is logged and not handed on, and every
     * other failure goes to ErrorHandler.
     */
    public static void handleFailure(IOException e, ModuleActivity activity) {

        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Fragment Manager activity is null");
            return;
        }

        String errMsg;
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            errMsg = e.getMessage();
        } else {
            errMsg = "Callback Error, fragment manager";
        }

        Log.e(TAG, "callback failure " + errMsg);

        if (e instanceof PageRequestInterceptor.AuthFailureException) {
            Log.w(TAG, "auth exception error message: " + e.getMessage());
        } else {
            ErrorHandler.handle(activity);
        }
    }

    @Override
    public void onResponse(Call call, final Response response) {
        // The activity is resolved before the URL is rebuilt so that handleResponse gets null, and
        // returns early, for a finishing or destroyed activity.
        ModuleActivity activity = activityFrom(activityRef);

        // Update request if there was a redirect along the way.
        if (response != null) {
            Request responseRequest = response.request();
            if (responseRequest != null) {
                HttpUrl responseUrl = responseRequest.url();
                // After a redirect the request is rebuilt from the final URL, and the original
                // query parameters it lacks are added to its own.
                if (responseUrl != null && !responseUrl.toString().equals(request.getTargetUrl())) {
                    Map<String, List<String>> requestParams = request.getQueryParams();
                    // The field is replaced, so the rebuilt URL is the one shown and the one used
                    // for downloads.
                    request = KgoUrlCreator.INSTANCE.create(response.request().url().toString());
                    // Append the original request parameters to the new request
                    if (request != null) {
                        // Example: request ?a=1&b=2 redirected to ?b=9 gives the map {b:[9]}, then
                        // {a:[1], b:[2]} after putAll, then {a:[1]} once b is removed, so the
                        // final URL becomes ?b=9&a=1.
                        Map<String, List<String>> parameters = new HashMap<>(request.getQueryParams());
                        parameters.putAll(requestParams);
                        // addQueryParams appends to a URL that already carries its own parameters,
                        // so only the names it lacks are added and none is doubled.
                        parameters.keySet().removeAll(request.getQueryParams().keySet());
                        ((MutableKgoUrl)request).addQueryParams(parameters);
                    }
                }
            }
        }
        handleResponse(activity, response, request);
    }

    public static void handleResponse(
            final ModuleActivity activity, final Response response, final KgoUrlAlias request) {

        // The response is closed even when it is dropped, which releases its connection.
        if (activity == null || activity.isFinishing()) {
            if (response != null) {
                response.close();
            }
            return;
        }

        if (PageRequestInterceptor.isNullOrTimeout(response)) {
            // Only a missing response shows an error; a timeout returns silently.
            if (response == null)
                showError(activity, "");
            return;
        }

        String responseTrace = "Fragment Callback response code: " + response.code()
                + " | URL: " + response.request().url().toString();

        String redirectionLocation = response.headers().get("Location");
        // make sure we always have location as null if empty string
        if (redirectionLocation != null && redirectionLocation.isEmpty()) {
            redirectionLocation = null;
        }

        // Index 1 of the parts is the body and index 2 the MIME type; with no parts the MIME type
        // stays empty.
        String[] responseParts = PageNavigator.readResponseParts(response);
        String mimeType = "";
        if (responseParts != null) {
            mimeType = responseParts[2];
        }

        boolean isRedirectWithLocation = false;
        final int responseCode = response.code();
        // A 201 counts as a redirect with or without a Location header; a 3xx counts only with a
        // non-empty one, so a 304 without Location goes on to the MIME checks.
        if(responseCode == 201 ||
                (responseCode >= 300 && responseCode < 400
                        && redirectionLocation != null && !redirectionLocation.isEmpty())) {
            isRedirectWithLocation = true;
        }

        if (isRedirectWithLocation) {
            // Response is a redirect, no need to display it
            String redirectTrace = "Response is a redirect, no need to display it."
                    + " Current URL: " + request.getTargetUrl()
                    + " | Redirect URL: " + redirectionLocation;
            activity.updateBottomLoader(false);
        } else if (UrlRouter.isViewableMimeType(mimeType)) {
            if (mimeType != null && !mimeType.isEmpty()) {
                // Only calendar and PDF types lead to an action here; other viewable types do
                // nothing.
                switch (mimeType) {
                    case "text/calendar":
                        String icalTrace = "ICAL file extension: " + mimeType;
                        DownloadTask.handleCalendarUrl(activity, request.getTargetUrl());
                        break;
                    case "application/pdf":
                        String pdfTrace = "PDF file extension: " + mimeType;
                        new DownloadTask(request.getTargetUrl(), activity)
                                .execute();
                        break;
                }
            }
        } else {
            boolean displayInline;
            if (responseParts != null) {
                String contentType = responseParts[2];
                String body = responseParts[1];
                // an inline mime type is only displayed when its body is not empty
                displayInline = !(PageNavigator.isInlineMimeType(contentType) &&
                        (body == null || body.isEmpty()));
            } else {
                displayInline = false;
            }

            if (displayInline) { // responseParts != null
                UrlRouter.switchingSite = false;
                // Headers and parts are copied into final locals so the posted lambda can use them
                // after this method returns.
                final Headers responseHeaders = response.headers();
                final String[] finalResponseParts = responseParts;
                if (finalResponseParts != null) {
                    // Page options are built from the headers now, before the response is closed
                    // at the end of this method.
                    PageOptions options = PageOptions.fromHeaders(responseHeaders.toMultimap());
                    activity.runOnUiThread(() -> PageNavigator.showFragment(
                            activity,
                            request,
                            PageNavigator.createFragment(
                                    activity,
                                    options,
                                    responseHeaders.get("Referer"),
                                    request),
                            finalResponseParts));
                }

            } else if (UrlRouter.switchingSite) {
                // switch site
                UrlRouter.switchingSite = false;
                // While switching sites, an undisplayable response goes back instead of showing an
                // error.
                activity.runOnUiThread(() -> UrlRouter.popBackStack(activity));
            } else {
                showError(activity, response.message());
            }
        }
        // Reached on every path after the early returns, so a handled response is always closed
        // here.
        response.close();
    }

    /**
     * Returns null when the activity was garbage collected, is finishing or is destroyed; callers
     * treat null as a reason to drop the response.
     */
    public static ModuleActivity activityFrom(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        } else {
            return activity;
        }
    }
}
