// Stand-in for the KARTE SDK's tracker (io.karte.android.tracker), which no registry serves:
// events are not sent anywhere, and no in-app message is ever shown.
package io.karte.android.tracker

import android.content.Context
import android.util.Log

class Tracker private constructor() {
    val inAppMessagingManager = InAppMessagingManager()

    fun track(eventName: String, values: Map<String, Any?>) {
        Log.d("Karte.Tracker", "$eventName $values")
    }

    class InAppMessagingManager {
        val isPresenting: Boolean = false

        fun dismiss() {}
    }

    companion object {
        private val instance = Tracker()

        @JvmStatic
        fun getInstance(context: Context): Tracker = instance
    }
}
