// Stand-in for the lorlevik ad SDK (jp.lorlevik.fluctsdk), which no registry serves: its version
// and the mediation platform it is told it runs under.
package jp.lorlevik.fluctsdk

import android.os.Handler
import android.os.Looper

object Lorlevik {
    var mediation: String? = null
        private set

    @JvmStatic
    fun getVersion(): String = "0.0.0-stand-in"

    @JvmStatic
    fun setMediation(platform: String, version: String) {
        mediation = "$platform $version"
    }

    /** The stand-in's one answer to every ad request, posted as a real (async) request would be. */
    internal fun answerNoAd(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }
}
