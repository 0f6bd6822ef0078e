// Stand-in for the lorlevik ad SDK (jp.lorlevik.fluctsdk.shared.logevent): the SDK's own event log
// that it reports to its server. Nothing is recorded or sent here.
package jp.lorlevik.fluctsdk.shared.logevent

import android.content.Context

class LogEventDataProvider private constructor() {
    companion object {
        private val instance = LogEventDataProvider()

        @JvmStatic
        fun getInstance(context: Context): LogEventDataProvider = instance
    }
}

class LogEventRecorder private constructor() {
    companion object {
        private val instance = LogEventRecorder()

        @JvmStatic
        fun getInstance(context: Context): LogEventRecorder = instance
    }
}
