package app.kgo.util

import android.util.Log

/** Logs an error under the caller's class name. */
fun Any.logError(message: String, e: Throwable?) {
    // The tag is the receiver's simple class name; an anonymous class gives an empty name.
    Log.e(javaClass.simpleName, message, e)
}

/** The string itself, or null when it is empty. */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this
