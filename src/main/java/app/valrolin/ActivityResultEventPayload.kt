/*
 * Bundles an activity result's request code, result code and optional intent.
 */
package app.valrolin

import android.content.Intent

data class ActivityResultEventPayload(
        val requestCode: Int,
        val resultCode: Int,
        val data: Intent?
)
