// Stand-in for the KARTE SDK's message tracking (imported here as tracking.MessageTracking): a
// tapped message's click is only logged, not sent anywhere.
package tracking

import logging.KarteLog
import message.KarteMessage

object MessageTracking {
    @JvmStatic
    fun trackClick(message: KarteMessage) {
        KarteLog.log("Karte.MessageTracking", "message_click ${message.intent.extras?.keySet()}")
    }
}
