// Stand-in for the KARTE SDK's handling of ignored messages (imported here as
// tracking.IgnoredMessageHandler): the ignore is only logged, not sent anywhere.
package tracking

import logging.KarteLog
import message.KarteMessage

object IgnoredMessageHandler {
    @JvmStatic
    fun handle(message: KarteMessage) {
        KarteLog.log("Karte.IgnoredMessageHandler", "message_ignore ${message.intent.extras?.keySet()}")
    }
}
