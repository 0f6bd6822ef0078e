/*
 * One-shot requests from the coin log to its screen; Clear is the only one.
 */
package jp.co.obnoto.mangapark.ui.coinlog

/** What the coin log asks of its screen. */
sealed class CoinLogEvent {
    object Clear : CoinLogEvent()
}
