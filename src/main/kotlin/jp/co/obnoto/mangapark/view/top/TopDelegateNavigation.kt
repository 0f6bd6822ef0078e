/*
 * Connects the top shell activity to the actions its pages send. observeTopActions subscribes to
 * the activity's TopHostDelegate, unwraps each one-shot action, and passes it to
 * onTopDelegateAction, which starts an activity, switches a tab or shows a dialog. Every boot
 * response the delegate holds or posts again rebinds the header. The series tab consumes the
 * pending update day, so the order in which TopViewModelDelegate.updateDay stores the day and then
 * dispatches matters.
 */
package jp.co.obnoto.mangapark.view.top

import androidx.appcompat.app.AlertDialog
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.SearchCategory
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.ui.challenge.list.ChallengeListDialog
import jp.co.obnoto.mangapark.ui.info.InformationListActivity
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopHostDelegate
import jp.co.obnoto.mangapark.ui.top.TopTab
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailActivity
import jp.co.obnoto.mangapark.view.lab.title_list.LabTitleListActivity
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.search.top.LegacySearchTopActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.LegacySeiyuRadioDetailActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.search_result.LegacySeiyuRadioSearchResultActivity

/** The shell takes the actions its pages' view models send through their TopViewModelDelegate, and binds each boot answer's header. */
internal fun LegacyTopActivity.observeTopActions() {
    // of(this) returns the one delegate stored for this activity, the same one its pages' view
    // models dispatch into. Each action is handled once, even if observed again.
    TopHostDelegate.of(this).actions.observe(this) { event ->
        event.getContentIfNotHandled()?.let { onTopDelegateAction(it) }
    }
    // Each boot response rebinds the header, including the same response posted again by
    // retryBoot.
    TopHostDelegate.of(this).bootResponse.observe(this) { bindViewData(HeaderViewData.from(it)) }
}

/** Turns a page's action into navigation: a screen started, a tab switched to, a dialog shown. */
internal fun LegacyTopActivity.onTopDelegateAction(action: TopDelegateAction) {
    // Each action type leads to exactly one effect below.
    when (action) {
        is TopDelegateAction.OpenTitleGenre ->
            startActivity(LegacyMangaTitleDetailActivity.createIntent(this, action.titleId, action.titleGenre))
        is TopDelegateAction.OpenTitle -> startActivity(LegacyGravureDetailActivity.createIntent(this, action.id))
        is TopDelegateAction.OpenLabSeries ->
            startActivity(LabTitleListActivity.createIntent(this, LabTitleListActivity.ListType.CATEGORY, action.labSeriesId))
        is TopDelegateAction.OpenRadioAction -> startActivity(LegacySeiyuRadioDetailActivity.createIntent(this, action.id, action.genre))
        is TopDelegateAction.SeiyuInitialAction ->
            startActivity(LegacySeiyuRadioSearchResultActivity.createIntent(this, action.initialChar))
        is TopDelegateAction.OpenRanking -> startActivity(RankingActivity.createIntent(this))
        // A comic ranking is the complete-volumes one.
        is TopDelegateAction.OpenGenreRanking -> startActivity(RankingActivity.createIntent(this,
            if (action.titleGenre == TitleGenre.COMIC) SearchCategory.ZENKAN else SearchCategory.GENERAL))
        is TopDelegateAction.OpenChallenge -> ChallengeListDialog().show(supportFragmentManager, "ChallengeListDialogFragment")
        // The general titles, as a target or as the list: the ranking and the search top show them.
        is TopDelegateAction.OpenTitleTarget -> startActivity(RankingActivity.createIntent(this))
        is TopDelegateAction.OpenGeneralTitles -> startActivity(LegacySearchTopActivity.createIntent(this))
        // The store section's chapter: the viewer, which asks the server whether it is free or bought.
        is TopDelegateAction.OpenEpisode ->
            startActivity(MangaViewerActivity.createIntent(this, MangaViewerRequest.create(action.chapterId, false, false, false, TitleGenre.MANGA)))
        // The manga top's store section: its "more" leads to the store tab.
        is TopDelegateAction.OpenHome -> moveToStore()
        is TopDelegateAction.OpenTopTab -> when (action.tab) {
            // takeUpdateDay returns the stored day and clears it. After updateDay(X), this action
            // opens the series page on X; the next OpenTopTab(SERIES_MANGA) finds nothing stored
            // and opens the plain series page.
            TopTab.SERIES_MANGA -> TopHostDelegate.of(this).takeUpdateDay()
                ?.let { showMangaSeriesUpdate(it) } ?: moveToMangaSeries()
            // The ZENWA tab has no pending value and always just switches.
            TopTab.ZENWA -> moveToZenwa()
        }
        is TopDelegateAction.OpenEventAction -> showEventDialog(action.event, action.onDismiss)
        is TopDelegateAction.OpenUrl -> ActionRouter(this).route(action.url)
        is TopDelegateAction.OpenAnnouncement -> AlertDialog.Builder(this)
            .setTitle(action.announcement.title)
            .setMessage(action.announcement.message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        is TopDelegateAction.ShowSearch -> startActivity(LegacySearchTopActivity.createIntent(this))
        is TopDelegateAction.ShowNotifications -> startActivity(InformationListActivity.createIntent(this))
        is TopDelegateAction.OpenHistory -> startActivity(LegacyFavoriteHistoryActivity.createIntent(this, action.target.tab))
    }
}
