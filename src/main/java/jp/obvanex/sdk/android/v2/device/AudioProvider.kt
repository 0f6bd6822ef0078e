/*
 * Collects the type of every audio output device that AudioManager reports at construction,
 * storing each one as an IAudio entry in the audio array.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.media.AudioManager

import jp.obvanex.sdk.android.v2.IContextWrapper

class AudioProvider (contextWrapper: IContextWrapper) {
    lateinit var audio: Array<IAudio>

    init {
        val am = contextWrapper.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        val buffer = ArrayList<IAudio>()

        for (device in devices) {
            // Each integer type constant becomes its decimal string, e.g. type 2 becomes "2".
            buffer.add(Audio(device.type.toString()))
        }

        this.audio = buffer.toTypedArray()
    }
}
