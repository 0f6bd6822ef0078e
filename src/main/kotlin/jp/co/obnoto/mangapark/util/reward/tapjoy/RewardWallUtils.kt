/*
 * Keeps one process-wide address, writable only through setUrl, for later reads.
 */
package jp.co.obnoto.mangapark.util.reward.tapjoy

/** The reward wall's address as the last boot answer gave it. */
object RewardWallUtils {
    var url: String = ""
        private set

    fun setUrl(url: String) {
        this.url = url
    }
}
