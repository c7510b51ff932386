package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import app.error.ErrorHandler;
import app.handler.ActivityResultHandler;
import app.kgo.url.KgoUrlAlias;

import org.json.JSONObject;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Runs one kgobridge:// command sent by a page and answers it through
 * {@link ModuleActivity#invokeNativeCallback}, which calls kurogo.nativeAPICallback(callback,
 * error, data) in the page. The "callback" query parameter is the number the page hands over to
 * match the answer; a command sent without it gets no answer.
 */
public abstract class BridgeHandler {
    public static final String TAG = BridgeHandler.class.getSimpleName();

    // Error codes handed to the page in the error's "code"
    public static final int ERROR_UNSUPPORTED = 1;
    public static final int ERROR_BAD_PARAMETERS = 2;
    public static final int ERROR_PERMISSION_DENIED = 3;
    public static final int ERROR_NOT_AVAILABLE = 4;

    public final KgoUrlAlias request;
    public final ModuleActivity activity;
    public final Integer callbackId;

    public BridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        this.request = request;
        this.activity = activity;
        // A missing or non-numeric callback leaves callbackId null, and then reply and replyError
        // send nothing.
        Integer id = null;
        String callback = request.getQueryValue("callback");
        if (callback != null) {
            try {
                // Whitespace around the number is trimmed, so " 7" gives 7. A value outside the
                // int range fails like a non-number.
                id = Integer.valueOf(callback.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "bridge callback is not a number: " + callback);
            }
        }
        this.callbackId = id;
    }

    /**
     * Runs the command; called on the UI thread.
     */
    public abstract void handle();

    /**
     * Answers the page with data and no error.
     */
    public void reply(JSONObject data) {
        // No answer goes to a finishing activity, whose page is going away.
        if (callbackId != null && !activity.isFinishing()) {
            activity.invokeNativeCallback(callbackId, data, null);
        }
    }

    /**
     * Answers the page with an error and no data.
     */
    public void replyError(int code, String title, String message) {
        if (callbackId != null && !activity.isFinishing()) {
            activity.invokeNativeCallback(callbackId, null, new ErrorHandler(code, title, message));
        }
    }

    /**
     * Starts the intent for a result that the activity hands back to the given handler; when no
     * app takes the intent the page is told so.
     */
    public void startForResult(Intent intent, int requestCode, ActivityResultHandler handler) {
        try {
            activity.startActivityForHandler(intent, handler, requestCode);
        } catch (ActivityNotFoundException e) {
            // Undoes the registration made for requestCode, so no later result with that code
            // reaches the handler.
            activity.pendingHandlers.remove(requestCode);
            replyError(ERROR_NOT_AVAILABLE, "Not available", "No app can handle this command");
        }
    }

    /**
     * The answer of a command whose screen has closed: {"completed": true} when the screen
     * reported RESULT_OK.
     */
    public void replyCompleted(int resultCode) {
        JSONObject data = new JSONObject();
        try {
            // Any other result, RESULT_CANCELED included, gives false.
            data.put("completed", resultCode == android.app.Activity.RESULT_OK);
        } catch (Exception e) {
            Log.w(TAG, "Unable to build reply: " + e);
        }
        reply(data);
    }

    /**
     * A path segment or null, e.g. index 0 of kgobridge://plugin/sample/start is "sample".
     */
    public String getPathSegment(int index) {
        // An index past the end of the path gives null. The index must not be negative.
        return request.getPathSegments().size() > index ? request.getPathSegments().get(index) : null;
    }
}
