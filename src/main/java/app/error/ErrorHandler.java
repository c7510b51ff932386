package app.error;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.R;
import app.util.AlertFactory;

import welbemex.kurogo.application.KurogoApplication;

/**
 * An error of the site's API (the "error" object of a reply: code, title, message), of a bridge
 * command, or of the app itself, and the one way the app tells the user that a request failed.
 * Codes the app reads: 9 location required, 112 a page body could not be read, 113 not connected.
 */
public class ErrorHandler {

    public final int code;
    public final String title;
    public final String message;
    /**
     * Longer text about the error, such as the exception that stopped a reply from being read;
     * null when there is none.
     */
    public String description;

    public ErrorHandler(int code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    /**
     * The error for a reply that could not be read at all: no code, title or message of the
     * site's, the exception as the description.
     */
    public static ErrorHandler createError(Exception e) {
        // Code 0 with an empty title and message marks an error the site never sent.
        ErrorHandler error = new ErrorHandler(0, "", "");
        error.description = e.toString();
        return error;
    }

    /**
     * Tells the user that a request to the site failed: an alert on the given activity, or on the
     * current one when the context is not an activity, whose OK sends hello again. Nothing is shown
     * while the app is in the background. May be called from any thread.
     */
    public static void handle(Context context) {
        // The error is dropped, not queued: returning to the foreground later shows nothing.
        if (!KurogoApplication.isInForeground()) {
            return;
        }
        final AppCompatActivity activity = context instanceof AppCompatActivity
                ? (AppCompatActivity) context
                : KurogoApplication.instance.getCurrentActivity();
        // A finishing activity cannot show a dialog, so the error is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The alert is built on the UI thread, because handle may run on a network thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertFactory.showMessage(activity,
                        activity.getString(R.string.error_connection_not_established),
                        activity.getString(R.string.error_connection_not_established_detail));
            }
        });
    }

    @Override
    public String toString() {
        // e.g. code 113 gives "error 113: <title> | <message>". " | description" is added only
        // when description is set.
        return "error " + code + ": " + title + " | " + message
                + (description == null ? "" : " | " + description);
    }
}
