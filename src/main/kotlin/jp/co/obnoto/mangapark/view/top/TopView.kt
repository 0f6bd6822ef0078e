/*
 * The view contract the top shell fulfils for its presenter, its pages and the navigation
 * extensions. TopPage drives only the reward button and calls reloadContents and refreshUserState.
 * onTopDelegateAction calls the tab moves, showMangaSeriesUpdate and showEventDialog. The
 * remaining methods cover page setup, floating buttons, loading and message display, retry and
 * response dialogs, deep links and the movie-reward flow.
 */
package jp.co.obnoto.mangapark.view.top

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.ReadLog
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.navigation.deeplink.DeepLink

/** The top shell as its presenter and pages drive it (LegacyTopActivity). */
interface TopView {
    fun setupPages(pageTitleList: Array<String>)
    fun bindViewData(viewData: HeaderViewData)
    fun showCoinInfo(coin: Coin)

    fun moveToGravure()
    fun moveToSeiyuRadio()
    fun moveToZenwa()
    fun moveToManga()
    fun moveToMangaSeries()
    fun moveToStore()
    fun moveToLab()
    fun showMangaSeriesUpdate(updateDay: UpdateDay)

    fun showReadLogFab()
    fun hideReadLogFab()
    fun resetReadLogFabPosition()
    fun showMovieRewardFab()
    fun hideMovieRewardFab()
    fun showSearchButton()
    fun hideSearchButton()

    fun setLoading(loading: Boolean)
    fun showLoadingDialog()
    fun hideLoadingDialog()
    fun showMessage(message: String)
    fun showMessageRes(@StringRes resId: Int)
    fun showRetryDialog(error: ApiError, request: ParkRequest)
    fun showResponseDialog(response: ReadLog)
    /**
     * onDismiss may be null; onTopDelegateAction passes the action's own callback through
     * unchanged.
     */
    fun showEventDialog(event: Event, onDismiss: (() -> Unit)?)
    fun handleDeepLink(deepLink: DeepLink)

    fun showMovieRewardAd()
    /**
     * The popup's OK label comes as text here, and as a string resource id in the next method.
     */
    fun showMovieRewardPopup(movieReward: MovieReward, okButtonName: String)
    fun showMovieRewardPopupResId(movieReward: MovieReward, @StringRes okButtonName: Int)
    fun openSkyflag()

    fun reloadContents()
    fun refreshUserState()
}
