// Stand-in for SafeDK's logger (com.safedk.android.utils), which no registry serves: SafeDK's
// instrumentation logs the SDK calls it watches; here they go to the debug log.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
