// Stand-in for the Five ad SDK (com.five_corp.ad): the ad event listener and its error codes (a; a()
// gives the code's number). Of its events the stand-in only ever sends NO_FILL errors.
package com.five_corp.ad

interface g_2 {
    fun onFiveAdLoad(ad: f_2)
    fun onFiveAdError(ad: f_2, errorCode: a)
    fun onFiveAdClick(ad: f_2)
    fun onFiveAdClose(ad: f_2)
    fun onFiveAdStart(ad: f_2)
    fun onFiveAdPause(ad: f_2)
    fun onFiveAdResume(ad: f_2)
    fun onFiveAdViewThrough(ad: f_2)
    fun onFiveAdReplay(ad: f_2)
    fun onFiveAdImpressionImage(ad: f_2)
    fun onFiveAdStall(ad: f_2)
    fun onFiveAdRecover(ad: f_2)

    enum class a(private val value: Int) {
        NETWORK_ERROR(1),
        NO_CACHED_AD(2),
        NO_FILL(3),
        BAD_APP_ID(4),
        STORAGE_ERROR(5),
        INTERNAL_ERROR(6),
        UNSUPPORTED_OS_VERSION(7),
        INVALID_STATE(8),
        BAD_SLOT_ID(9),
        SUPPRESSED(10),
        CONTENT_UNAVAILABLE(11),
        PLAYER_ERROR(12);

        fun a(): Int = value
    }
}
