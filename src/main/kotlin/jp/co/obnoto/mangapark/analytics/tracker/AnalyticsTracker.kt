package jp.co.obnoto.mangapark.analytics.tracker

import timber.log.Timber

/**
 * The volume and issue screens' analytics calls. The analytics service is not rebuilt (a stand-in):
 * each call is written to the log.
 */
class AnalyticsTracker {
    fun track(chapterId: Int) {
        Timber.d("viewer opened %d", chapterId)
    }

    fun trackVolume(volumeId: Int) {
        Timber.d("volume opened %d", volumeId)
    }
}
