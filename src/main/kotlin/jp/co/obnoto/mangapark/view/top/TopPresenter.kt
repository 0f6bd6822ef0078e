/*
 * The presenter contract of the top shell: tab selection and visibility callbacks, loading and
 * retry entry points, and the coin and movie-reward actions. Because it is a LifecycleObserver, an
 * implementation can be registered on the shell's lifecycle.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Intent
import androidx.lifecycle.LifecycleObserver
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData

/** What the top shell (LegacyTopActivity, its pages and its layout) asks of its presenter. */
interface TopPresenter : LifecycleObserver {
    fun start(intent: Intent)
    fun onNewIntent(intent: Intent)
    fun setHeaderViewData(top: HeaderViewData)

    fun onGravureSelected()
    fun onSeiyuRadioSelected()
    fun onZenwaSelected()
    fun onMangaSelected()
    fun onMangaSeriesSelected()
    fun onStoreSelected()
    fun onLabSelected()
    fun onTabShown()
    fun onTabHidden()
    fun onTopPageBack()

    fun onDrawerOpened()
    fun refreshUserState()
    fun reload()
    fun refresh()
    fun retry()
    /**
     * retryRequest takes a ParkRequest, the same type TopView.showRetryDialog receives along with
     * its error.
     */
    fun retryRequest(request: ParkRequest)
    fun loadContents()
    fun onLastReadRequested()
    fun onPendingActionRequested()
    fun onEventSelected(event: Event)
    fun onEmpty()

    fun onBonusCoinClicked()
    fun cancel()
    fun onMovieRewardPopupShown()
    fun onCoinPurchaseRequested()
}
