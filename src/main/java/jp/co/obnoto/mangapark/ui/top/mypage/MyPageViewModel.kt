/*
 * Drives the my-page screen: one MyPageUiState in a StateFlow holds every tab page, the current
 * tab, the coin count, a confirm dialog and a pending tab selection, while navigation requests go
 * out as SpecialEvent-wrapped MyPageAction values over LiveData. Tab switches, filter and sort
 * changes and refreshes funnel into loadCurrentTab, which picks a loader from the current tab.
 * Each loader marks its page Loading or Idle at once, then runs a use case in viewModelScope and
 * writes Loaded plus data or an error through updatePage. Deletes pass through a ConfirmDialog
 * whose actions call back into the removers, and analytics go to the tracker alongside.
 */
package jp.co.obnoto.mangapark.ui.top.mypage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import apiresult.ApiResult
import apiresult.valueOrNull
import bookmark.BookmarkUseCase
import coin.CoinUseCase
import common.LoadStatus
import common.SpecialEvent
import filter.FilterType
import filter.SortType
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.Logger
import tab.MyPageTab
import tracking.AnalyticsEvent
import tracking.ScreenEvent
import tracking.Tracker
import uievent.UiEventDelegate
import uistate.ConfirmDialog
import uistate.ErrorState
import uistate.MyPageUiState
import uistate.PageUiState
import uistate.TabSelection
import uistate.updatePage
import usecase.HideReadLogUseCase
import usecase.HistoryIndexByBookmarkUseCase
import usecase.HistoryIndexByLastReadUseCase
import usecase.MyPageTabPositionUseCase
import usecase.SaveMyPageTabPositionUseCase
import usecase.TitleIndexByPurchasedUseCase

/**
 * Every use case and the tracker arrive through the constructor; UiEventDelegate is implemented by
 * forwarding to delegate, so that interface's members come from the injected object rather than
 * from this class.
 */
class MyPageViewModel(
    private val delegate: UiEventDelegate,
    private val getCoinUseCase: CoinUseCase,
    private val getHistoryIndexByBookmarkUseCase: HistoryIndexByBookmarkUseCase,
    private val getHistoryIndexByLastReadUseCase: HistoryIndexByLastReadUseCase,
    private val getTitleIndexByPurchasedUseCase: TitleIndexByPurchasedUseCase,
    private val getMyPageTabPositionUseCase: MyPageTabPositionUseCase,
    private val saveMyPageTabPositionUseCase: SaveMyPageTabPositionUseCase,
    private val bookmarkUseCase: BookmarkUseCase,
    private val hideReadLogUseCase: HideReadLogUseCase,
    private val tracker2: Tracker
) : ViewModel(),
    UiEventDelegate by delegate {

    /**
     * Every change goes through update with copy, which applies atomically to the latest value, so
     * coroutines finishing in any order each change only their own fields without overwriting
     * another's result.
     */
    private val uiStateFlow = MutableStateFlow(MyPageUiState())
    val uiState: StateFlow<MyPageUiState> = uiStateFlow.asStateFlow()

    /**
     * Read-only view of mutableUiEvents, assigned in init; every emitter below sets value
     * directly, which LiveData only allows on the main thread.
     */
    val uiEvents: LiveData<SpecialEvent<MyPageAction>>
    private val mutableUiEvents = MutableLiveData<SpecialEvent<MyPageAction>>()

    init {
        uiEvents = mutableUiEvents

        // One PageUiState is created per MyPageTab entry, in enum order, before the restore
        // coroutine starts, so updatePage can find any tab's page even while the saved position is
        // still loading.
        uiStateFlow.update {
            val pages = MyPageTab.values().map {
                PageUiState(tab = it)
            }
            it.copy(
                pages = pages
            )
        }

        // Restore the last saved tab, falling back to the first one
        viewModelScope.launch {
            // The stored value is the enum ordinal written by onTabSelected, so a saved 2 maps
            // back through MyPageTab.fromIndex(2); nothing is loaded here, so page content waits
            // for a refresh or tab change.
            val result = getMyPageTabPositionUseCase()
            val position = result.valueOrNull() ?: 0

            uiStateFlow.update {
                it.copy(
                    currentTab = MyPageTab.fromIndex(position)
                )
            }
        }
    }

    /**
     * The result is turned into a state transform and applied with one update, so the coin is
     * written into the latest state; on Failure the transform returns the state unchanged, keeping
     * the old coin and recording no error.
     */
    private fun loadCoins() {
        viewModelScope.launch {
            val uiValue =
                when (val result = getCoinUseCase()) {
                    is ApiResult.Success -> {
                        { state: MyPageUiState ->
                            state.copy(
                                coin = result.value
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        { state: MyPageUiState ->
                            state
                        }
                    }
                }

            uiStateFlow.update(uiValue)
        }
    }

    /**
     * The tab is read at call time; null filter or sort means none chosen. History uses only the
     * filter, and the purchased tabs ignore both, taking a fixed genre per tab instead.
     */
    private fun loadCurrentTab(
        categoryFilterType: FilterType?,
        sortType: SortType?,
        showLoading: Boolean
    ) {
        when (uiState.value.currentTab) {
            MyPageTab.BOOKMARK -> {
                loadBookmarks(categoryFilterType, sortType, showLoading)
            }

            MyPageTab.HISTORY -> {
                loadHistory(categoryFilterType, showLoading)
            }

            MyPageTab.PURCHASED_COMIC -> {
                loadPurchasedTitles(TitleGenre.COMIC, showLoading)
            }

            MyPageTab.PURCHASED_MAGAZINE -> {
                loadPurchasedTitles(TitleGenre.MAGAZINE, showLoading)
            }
        }
    }

    /**
     * The first update marks the bookmark page Loading when showLoading is true (pull refresh) or
     * Idle otherwise; the coroutine then sets Loaded with either titleList or error. Both writes
     * name BOOKMARK explicitly, so the result lands on that page even if the user switched tabs
     * meanwhile. On Failure only loadStatus and error are copied, so the previous titleList stays.
     */
    private fun loadBookmarks(
        filterType: FilterType?,
        sortType: SortType?,
        showLoading: Boolean
    ) {
        uiStateFlow.update {
            val uiValue = { page: PageUiState ->
                page.copy(
                    loadStatus = if (showLoading) {
                        LoadStatus.Loading
                    } else {
                        LoadStatus.Idle
                    }
                )
            }

            it.copy(
                pages = it.pages.updatePage(MyPageTab.BOOKMARK, uiValue)
            )
        }

        viewModelScope.launch {
            // The when yields a PageUiState transform instead of updating directly, so the single
            // update below applies it to whatever the page holds at that moment.
            val uiValue = when (val result = getHistoryIndexByBookmarkUseCase(filterType, sortType)) {
                is ApiResult.Success -> {
                    { page: PageUiState ->
                        page.copy(
                            loadStatus = LoadStatus.Loaded,
                            titleList = result.value
                        )
                    }
                }

                is ApiResult.Failure -> {
                    { page: PageUiState ->
                        page.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }

            uiStateFlow.update {
                it.copy(
                    pages = it.pages.updatePage(MyPageTab.BOOKMARK, uiValue)
                )
            }
        }
    }

    /**
     * Same two-step pattern as loadBookmarks, always writing the HISTORY page and passing only the
     * filter to the last-read use case.
     */
    private fun loadHistory(
        filterType: FilterType?,
        showLoading: Boolean
    ) {
        uiStateFlow.update {
            val uiValue = { page: PageUiState ->
                page.copy(
                    loadStatus = if (showLoading) {
                        LoadStatus.Loading
                    } else {
                        LoadStatus.Idle
                    }
                )
            }

            it.copy(
                pages = it.pages.updatePage(MyPageTab.HISTORY, uiValue)
            )
        }

        viewModelScope.launch {
            val uiValue = when (val result = getHistoryIndexByLastReadUseCase(filterType)) {
                is ApiResult.Success -> {
                    { page: PageUiState ->
                        page.copy(
                            loadStatus = LoadStatus.Loaded,
                            titleList = result.value
                        )
                    }
                }

                is ApiResult.Failure -> {
                    { page: PageUiState ->
                        page.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }

            uiStateFlow.update {
                it.copy(
                    pages = it.pages.updatePage(MyPageTab.HISTORY, uiValue)
                )
            }
        }
    }

    /**
     * The genre decides what is fetched, while both writes go to whichever tab is current when
     * each update runs; loadCurrentTab pairs COMIC with PURCHASED_COMIC and MAGAZINE with
     * PURCHASED_MAGAZINE. Success fills purchasedTitles rather than titleList.
     */
    private fun loadPurchasedTitles(
        titleGenre: TitleGenre,
        showLoading: Boolean
    ) {
        uiStateFlow.update {
            val uiValue = { page: PageUiState ->
                page.copy(
                    loadStatus = if (showLoading) {
                        LoadStatus.Loading
                    } else {
                        LoadStatus.Idle
                    }
                )
            }

            it.copy(
                pages = it.pages.updatePage(uiState.value.currentTab, uiValue)
            )
        }

        viewModelScope.launch {
            val uiValue = when (val result = getTitleIndexByPurchasedUseCase(titleGenre)) {
                is ApiResult.Success -> {
                    { page: PageUiState ->
                        page.copy(
                            loadStatus = LoadStatus.Loaded,
                            purchasedTitles = result.value
                        )
                    }
                }

                is ApiResult.Failure -> {
                    { page: PageUiState ->
                        page.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }

            uiStateFlow.update {
                it.copy(
                    pages = it.pages.updatePage(uiState.value.currentTab, uiValue)
                )
            }
        }
    }

    /**
     * The current page is set to Idle before the delete call. On success the list is reloaded with
     * no filter, no sort and no spinner, and BookmarkDelete is tracked with the same id; on
     * failure the bookmark page gets Loaded and the error. It is called only from the bookmark
     * dialog's positive action.
     */
    private fun removeBookmarkItem(itemId: Int) {
        uiStateFlow.update {
            val uiValue = { page: PageUiState ->
                page.copy(
                    loadStatus = LoadStatus.Idle
                )
            }

            it.copy(
                pages =
                it.pages.updatePage(uiState.value.currentTab, uiValue)
            )
        }

        viewModelScope.launch {
            when (val result = bookmarkUseCase(itemId)) {
                is ApiResult.Success -> {
                    Logger.log("お気に入りを削除しました。")
                    // loadBookmarks starts its own coroutine, so the tracking call below runs
                    // right away rather than after the reload finishes.
                    loadBookmarks(null, null, false)
                    tracker2.track(ScreenEvent.BookmarkDelete(itemId))
                }

                is ApiResult.Failure -> {
                    uiStateFlow.update {
                        val uiValue = { page: PageUiState ->
                            page.copy(
                                loadStatus = LoadStatus.Loaded,
                                error = result.error
                            )
                        }

                        it.copy(
                            pages = it.pages.updatePage(MyPageTab.BOOKMARK, uiValue)
                        )
                    }
                }
            }
        }
    }

    /**
     * hideReadLogUseCase takes a list, here of one id. No Idle step precedes the call; success
     * reloads history unfiltered without a spinner, and failure puts Loaded and the error on the
     * HISTORY page.
     */
    private fun removeHistoryItem(itemId: Int) {
        viewModelScope.launch {
            when (val result = hideReadLogUseCase(listOf(itemId))) {
                is ApiResult.Success -> {
                    Logger.log("リストから削除")
                    loadHistory(null, false)
                }

                is ApiResult.Failure -> {
                    uiStateFlow.update {
                        val uiValue = { page: PageUiState ->
                            page.copy(
                                loadStatus = LoadStatus.Loaded,
                                error = result.error
                            )
                        }

                        it.copy(
                            pages = it.pages.updatePage(MyPageTab.HISTORY, uiValue)
                        )
                    }
                }
            }
        }
    }

    /**
     * Sends true for zero comic purchases and false otherwise; if the page, purchasedTitles or
     * titles is null, the safe-call chain stops and nothing is tracked. It reads the state as it
     * is now, so a list still loading reports the last loaded result.
     */
    private fun notifyComicPurchasedEmpty() {
        uiState.value.pages.find {
            it.tab == MyPageTab.PURCHASED_COMIC
        }?.purchasedTitles?.titles?.isEmpty()?.let {
            tracker2.track(ScreenEvent.PurchasedComicEmpty(it))
        }
    }

    /**
     * Magazine counterpart of notifyComicPurchasedEmpty, with the same null and empty handling for
     * the PURCHASED_MAGAZINE page.
     */
    private fun notifyMagazinePurchasedEmpty() {
        uiState.value.pages.find {
            it.tab == MyPageTab.PURCHASED_MAGAZINE
        }?.purchasedTitles?.titles?.isEmpty()?.let {
            tracker2.track(ScreenEvent.PurchasedMagazineEmpty(it))
        }
    }

    /**
     * Only the bookmark and history tabs yield a page label; on either purchased tab the elvis
     * returns before tracking. The filter when is an exhaustive expression over the enum, so
     * adding a FilterType value fails to compile here until it gets a label.
     */
    private fun showFilterMessage(categoryFilterType: FilterType) {
        val page = when (uiState.value.currentTab) {
            MyPageTab.BOOKMARK -> "お気に入り"
            MyPageTab.HISTORY -> "閲覧履歴"
            else -> null
        } ?: return

        val filterType = when (categoryFilterType) {
            FilterType.ALL -> "全て"
            FilterType.UNREAD -> "未読あり"
            FilterType.UPDATE -> "更新作品"
        }

        tracker2.track(ScreenEvent.FilterChanged(page, filterType))
    }

    /**
     * Each sort type maps to a fixed lowercase string for the tracker; the exhaustive when forces
     * a mapping for any new SortType.
     */
    private fun showSortMessage(sortType: SortType) {
        val sortTypeString = when (sortType) {
            SortType.UPDATE -> "update"
            SortType.ADD -> "add"
        }

        tracker2.track(ScreenEvent.SortChanged(sortTypeString))
    }

    /**
     * Publishes a TabSelection carrying a callback that sets tabSelection back to null, so once
     * the consumer invokes it the request no longer appears in later states. currentTab is not
     * changed here; that happens in onTabSelected.
     */
    fun selectTab(myPageTab: MyPageTab) {
        uiStateFlow.update {
            it.copy(
                tabSelection = TabSelection(myPageTab) {
                    uiStateFlow.update {
                        it.copy(
                            tabSelection = null
                        )
                    }
                }
            )
        }
    }

    /**
     * The close is tracked before the event is emitted.
     */
    fun onCloseClick() {
        tracker2.track(ScreenEvent.Close)
        mutableUiEvents.value = SpecialEvent(MyPageAction.Close)
    }

    fun onCoinClick() {
        mutableUiEvents.value = SpecialEvent(MyPageAction.CoinClick)
    }

    /**
     * Reselecting the current tab returns early, with no save and no reload. currentTab is updated
     * first because loadCurrentTab and the purchased loader read it; the ordinal is saved in a
     * separate coroutine that is not awaited, then the new tab loads without a spinner or filter.
     */
    fun onTabSelected(myPageTab: MyPageTab) {
        val previousTab = uiState.value.currentTab
        if (myPageTab == previousTab) return

        uiStateFlow.update {
            it.copy(
                currentTab = myPageTab
            )
        }

        viewModelScope.launch {
            saveMyPageTabPositionUseCase(myPageTab.ordinal)
        }

        loadCurrentTab(null, null, false)
    }

    /**
     * Sort is passed as null, so only the filter reaches the loader; tracking is attempted on any
     * tab but records only for bookmark and history.
     */
    fun onFilterTypeChanged(filterType: FilterType) {
        loadCurrentTab(filterType, null, false)
        showFilterMessage(filterType)
    }

    /**
     * Filter is passed as null, so only the sort reaches the loader; it has effect on the bookmark
     * tab only, yet the change is always tracked.
     */
    fun onSortTypeChanged(sortType: SortType) {
        loadCurrentTab(null, sortType, false)
        showSortMessage(sortType)
    }

    fun onHelpClick() {
        mutableUiEvents.value = SpecialEvent(MyPageAction.HelpClick)
    }

    /**
     * The current page's error is cleared first so an earlier failure is not shown during the Idle
     * reload; it reloads whichever tab is current with no filter or sort.
     */
    fun onBookmarkFilterClick() {
        uiStateFlow.update {
            val uiValue = { page: PageUiState ->
                page.copy(
                    error = null
                )
            }

            it.copy(
                pages = it.pages.updatePage(uiState.value.currentTab, uiValue)
            )
        }

        loadCurrentTab(null, null, false)
    }

    fun onSettingsClick() {
        mutableUiEvents.value = SpecialEvent(MyPageAction.SettingsClick)
    }

    fun onEventClick(event: Event) {
        mutableUiEvents.value = SpecialEvent(MyPageAction.EventClick(event))
    }

    /**
     * MANGA, LAB and NOVEL carry only the id, while COMIC and MAGAZINE also carry name and genre.
     * Any other genre hits the else, which returns from the whole function, so no event is
     * emitted.
     */
    fun onTitleClick(
        id: Int,
        titleName: String,
        titleGenre: TitleGenre
    ) {
        mutableUiEvents.value = SpecialEvent(
            when (titleGenre) {
                TitleGenre.MANGA -> MyPageAction.MangaClick(id)
                TitleGenre.LAB -> MyPageAction.LabClick(id)
                TitleGenre.NOVEL -> MyPageAction.NovelClick(id)
                TitleGenre.COMIC, TitleGenre.MAGAZINE -> MyPageAction.TitleClick(
                    id, titleName, titleGenre
                )
                else -> return
            }
        )
    }

    /**
     * Emptiness is tracked before the event is built; any genre other than COMIC or MAGAZINE
     * returns without tracking or emitting.
     */
    fun onTitleGenreSelected(titleGenre: TitleGenre) {
        mutableUiEvents.value = SpecialEvent(
            when (titleGenre) {
                TitleGenre.COMIC -> {
                    notifyComicPurchasedEmpty()
                    MyPageAction.PurchasedComic
                }

                TitleGenre.MAGAZINE -> {
                    notifyMagazinePurchasedEmpty()
                    MyPageAction.PurchasedMagazine
                }

                else -> return
            }
        )
    }

    /**
     * Bookmark and history tabs get a dialog with their own message; the positive action starts
     * the removal, which runs in its own coroutine, then clears the dialog at once, and the
     * negative action only clears it. Purchased tabs show no dialog.
     */
    fun onItemDeleteClick(itemId: Int) {
        when (uiState.value.currentTab) {
            MyPageTab.BOOKMARK -> {
                uiStateFlow.update {
                    it.copy(
                        dialog =
                        ConfirmDialog(
                            titleId = R.string.dialog_collection_message,
                            positiveAction = {
                                removeBookmarkItem(itemId)
                                clearSelection()
                            },
                            negativeAction = {
                                clearSelection()
                            }
                        )
                    )
                }
            }

            MyPageTab.HISTORY -> {
                uiStateFlow.update {
                    it.copy(
                        dialog =
                        ConfirmDialog(
                            titleId = R.string.dialog_history_collection_message,
                            positiveAction = {
                                removeHistoryItem(itemId)
                                clearSelection()
                            },
                            negativeAction = {
                                clearSelection()
                            }
                        )
                    )
                }
            }

            MyPageTab.PURCHASED_COMIC -> Unit
            MyPageTab.PURCHASED_MAGAZINE -> Unit
        }
    }

    /**
     * Coins and the current tab load concurrently, each in its own coroutine, and the page shows
     * Loading while the tab fetch runs.
     */
    fun onPullRefresh() {
        loadCoins()
        loadCurrentTab(null, null, true)
    }

    /**
     * Like onPullRefresh but the page is set to Idle instead of Loading, and the refresh is
     * recorded as an analytics event.
     */
    fun onPurchasedRefresh() {
        loadCoins()
        loadCurrentTab(null, null, false)
        tracker2.track(AnalyticsEvent.PurchasedRefresh)
    }

    /**
     * Nothing is reloaded here: the current page gets an ErrorState flagged for a screen reload,
     * whose callback runs resetPageSelection to clear that state again.
     */
    fun onRetryClick() {
        uiStateFlow.update {
            it.copy(
                pages = it.pages.updatePage(uiState.value.currentTab) {
                    it.copy(
                        errorState = ErrorState(screenReload = true) {
                            resetPageSelection()
                        }
                    )
                }
            )
        }
    }

    /**
     * Used by both dialog actions, so the dialog is removed whichever button is chosen.
     */
    private fun clearSelection() {
        uiStateFlow.update {
            it.copy(
                dialog = null
            )
        }
    }

    /**
     * Clears errorState on the tab current when the callback runs, not necessarily the one current
     * when onRetryClick set it.
     */
    private fun resetPageSelection() {
        uiStateFlow.update {
            it.copy(
                pages = it.pages.updatePage(uiState.value.currentTab) {
                    it.copy(
                        errorState = null
                    )
                }
            )
        }
    }
}
