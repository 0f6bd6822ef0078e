// Stand-in for the Five ad SDK (com.five_corp.ad): the ad event listener and its error codes.
package com.five_corp.ad

interface FiveAdListener {
    fun onFiveAdLoad(ad: FiveAdInterface)
    fun onFiveAdError(ad: FiveAdInterface, errorCode: ErrorCode)
    fun onFiveAdClick(ad: FiveAdInterface)
    fun onFiveAdClose(ad: FiveAdInterface)
    fun onFiveAdStart(ad: FiveAdInterface)
    fun onFiveAdPause(ad: FiveAdInterface)
    fun onFiveAdResume(ad: FiveAdInterface)
    fun onFiveAdViewThrough(ad: FiveAdInterface)
    fun onFiveAdReplay(ad: FiveAdInterface)
    fun onFiveAdImpressionImage(ad: FiveAdInterface)
    fun onFiveAdStall(ad: FiveAdInterface)
    fun onFiveAdRecover(ad: FiveAdInterface)

    enum class ErrorCode(@JvmField val value: Int) {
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
        PLAYER_ERROR(12),
    }
}
