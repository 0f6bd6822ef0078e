/*
 * Logs the Activity's class name and then calls onComplete synchronously, before request returns,
 * so callers find the callback already run.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Activity
import timber.log.Timber

/**
 * Stand-in for the Play Store's in-app review flow (a store service, not rebuilt here): no review
 * sheet is shown, and the caller's [request] callback runs at once, as after a dismissed sheet.
 */
class InAppReviewRequester(private val activity: Activity) {
    fun request(onComplete: () -> Unit) {
        Timber.d("in-app review: no store on %s", activity.localClassName)
        onComplete()
    }
}
