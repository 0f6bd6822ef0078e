// Stand-in for the KARTE SDK's push message (imported here as message.KarteMessage): reads the
// click intent of a KARTE notification, which carries the message kind and the intent to open.
package message

import android.content.Intent
import androidx.core.content.IntentCompat

class KarteMessage(val intent: Intent) {
    private var target: Intent? = null

    fun messageType(): MessageType =
        if (intent.getStringExtra(EXTRA_TYPE) == MessageType.MESSAGE_IGNORE.name) MessageType.MESSAGE_IGNORE else MessageType.MESSAGE_OPEN

    /** Takes the target out of the click intent; it may be started from a receiver, so in a new task. */
    fun prepare() {
        target = IntentCompat.getParcelableExtra(intent, EXTRA_TARGET, Intent::class.java)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun targetIntent(): Intent? = target

    companion object {
        const val EXTRA_TYPE = "krt_message_type"
        const val EXTRA_TARGET = "krt_target_intent"
    }
}
