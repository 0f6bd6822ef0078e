// Stand-in for the KARTE SDK's push message kinds (imported here as message.MessageType).
package message

enum class MessageType {
    /** A tapped message that opens its target. */
    MESSAGE_OPEN,

    /** A message the app asked to ignore: nothing is opened. */
    MESSAGE_IGNORE,
}
