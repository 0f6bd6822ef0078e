/*
 * Wraps one audio output device type, kept as a decimal string.
 */
package jp.obvanex.sdk.android.v2.device

class Audio (override val value: String): IAudio
