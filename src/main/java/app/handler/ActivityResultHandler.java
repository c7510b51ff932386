package app.handler;

import android.content.Intent;

/**
 * Receives the result of an activity started with ModuleActivity.startActivityForHandler; the
 * activity hands it the result code and data when the started screen closes.
 */
public interface ActivityResultHandler {
    /**
     * resultCode is the Activity result code, e.g. RESULT_OK or RESULT_CANCELED; data may be null.
     */
    void handleResult(int resultCode, Intent data);
}
