/*
 * Runs a locatesite request off the main thread and reports its end through a completion subject.
 * doInBackground builds a LocateSiteRequest from this task's params and silent flag. It fetches
 * that request's URL unless the same URL is already being fetched, then passes the response,
 * possibly null, to the request's handleResponse. onPostExecute then clears the static current
 * pointer and publishes completion.
 */
package app.auth;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.reactive.CallbackSubject;
import app.reactive.Subject;

import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Asynchronous task to ask the server which site to display and handle the response.
 */
public class ApiRequestTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = ApiRequestTask.class.getSimpleName();

    /**
     * Points at the task whose background work last started; it is set in doInBackground and
     * cleared in onPostExecute.
     */
    public static volatile ApiRequestTask current;

    /**
     * This task's own params, if it was given any; a task built without params sends none.
     */
    public Map<String, List<String>> pendingParams;
    /**
     * Static, so each constructor call replaces the activity that every task reads in
     * doInBackground, including a task that is already running.
     */
    public volatile static WeakReference<AppCompatActivity> activityRef;
    public Subject<Unit> completion = new CallbackSubject<Unit>();

    public boolean silent;

    @Override
    public Void doInBackground(Void... voids) {
        current = this;
        AppCompatActivity activity = activityRef.get();

        // silent becomes the request's refreshing flag, which the request passes on to the
        // response parser.
        LocateSiteRequest request = new LocateSiteRequest(silent);
        if (pendingParams != null) {
            request.setParams(pendingParams);
        }
        Response response = null;
        // The full URL is the duplicate key: if add finds it already present, no fetch happens and
        // response stays null for handleResponse.
        String requestUrl = request.getUrl();

        // dupe check
        if (ServerRequest.inProgressUrls.add(requestUrl)) {
            response = HttpClient.fetchUrl(activity, requestUrl);
            ServerRequest.inProgressUrls.remove(requestUrl);
        } else {
            String debug = "Skipping request to: " + request.getUrl()
                    + " because request is already in progress";
        }

        try {
            request.handleResponse(response);

        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage());
            ioe.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        ApiRequestTask.current = null;

        completion.publish(Unit.INSTANCE);
    }

    public ApiRequestTask(AppCompatActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public ApiRequestTask(AppCompatActivity activity, Map<String, List<String>> params) {
        pendingParams = params;
        activityRef = new WeakReference<>(activity);
        silent = true;
    }

    public ApiRequestTask(AppCompatActivity activity, Map<String, List<String>> params, boolean silent) {
        pendingParams = params;
        activityRef = new WeakReference<>(activity);
        this.silent = silent;
    }
}
