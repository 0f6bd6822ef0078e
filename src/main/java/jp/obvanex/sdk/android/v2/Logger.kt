/*
 * Writes SDK messages to Logcat under one fixed tag. Log.isLoggable is checked before each call,
 * so output follows the tag's configured level.
 */
package jp.obvanex.sdk.android.v2

import android.util.Log

abstract class Logger {
    companion object {
        /**
         * A null exception gives an empty suffix. Otherwise it returns the full stack trace when
         * DEBUG is enabled for the tag, and only the message when it is not.
         */
        private fun formatException(e: Exception?): String {
            return if (e != null) " Exception: " + (if (Log.isLoggable(
                    "maioSDK",
                    Log.DEBUG
                )
            ) e.stackTraceToString() else e.message) else ""
        }

        fun log(message: String) {
            if (Log.isLoggable("maioSDK", Log.INFO)) {
                Log.i("maioSDK", message)
            }
        }

        fun logError(message: String, e: Exception? = null) {
            if (Log.isLoggable("maioSDK", Log.ERROR)) {
                Log.e("maioSDK", message + formatException(e))
            }
        }
    }
}
