/*
 * Drives a my-page list of bookmarked or recently read titles. Writing an OperationMode through
 * setMode triggers the mediator source registered in init, which calls loadProcess. loadProcess
 * runs the matching use case in viewModelScope and writes the ApiResult into _list, while _status
 * moves from Idle or Reloading to Loaded. The filter, reload and delete methods reuse the same
 * loaders, and tracker events are sent alongside. Navigation requests leave through _action as
 * RankingTitle values and are reset with clearAction.
 */
package jp.co.obnoto.mangapark.ui.top.mypage

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import be.OperationMode
import logging.Logger
import jh.ApiResult
import kotlinx.coroutines.launch
import lh.BookmarkUseCase
import ub.EventTracker
import ub.ScreenEvent
import ub.TrackEvent
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.ui.common.RankingTitle
import wh.HideReadLogUseCase
import wh.HistoryIndexByBookmarkUseCase
import wh.HistoryIndexByLastReadUseCase
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleFilter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex

/**
 * A ViewModel that manages the LIVE data of the screen(activity).
 */
class MyPagePageViewModel(
    private val getHistoryIndexByBookmarkUseCase: HistoryIndexByBookmarkUseCase,
    private val getHistoryIndexByLastReadUseCase: HistoryIndexByLastReadUseCase,
    private val bookmarkUseCase: BookmarkUseCase,
    private val hideReadLogUseCase: HideReadLogUseCase,
    private val tracker2: EventTracker,
) : ViewModel(), DefaultLifecycleObserver {
    // status
    private val _status = MutableLiveData<RankingState>()
    val status: LiveData<RankingState> = _status
    // 更新情報
    private val _list = MediatorLiveData<ApiResult<List<TitleIndex>?>>()
    val list: LiveData<ApiResult<List<TitleIndex>?>> = _list


    // actionの種類(お気に入り、閲覧履歴)
    private fun loadProcess(mode: OperationMode, sortMethod: TitleFilter? = null, isReloading: Boolean = false) {
        // ダイアログから選択されたフィルター条件に応じてリスト更新
        when(mode) {
            //お気に入り
            OperationMode.BOOKMARK -> {
                // The filter goes through unchanged, so a load started by the _mode source passes
                // a null filter and isReloading false.
                loadBookmarkHistory(sortMethod, isReloading)
            }
            //閲覧履歴
            OperationMode.HISTORY -> {
                loadReadHistory(sortMethod, isReloading)
            }
            else -> {
                //処理なし
                ApiResult.Error(ApiError.Unexpected(IllegalArgumentException()))
            }
        }
    }
    /**
     * Writing this field starts a load through the mediator source. The filter and reload methods
     * and onResume read it, and they do nothing while it is still null.
     */
    private val _mode = MutableLiveData<OperationMode>()


    val action: LiveData<RankingTitle>
        get() = _action
    private val _action = MutableLiveData<RankingTitle>()

    /**
     * The value is posted, so observers receive it later on the main thread. Modes other than
     * BOOKMARK and HISTORY post nothing.
     */
    fun openTitle(titleId: Int, operationMode: OperationMode) {
        when (operationMode) {
            OperationMode.BOOKMARK -> {
                //お気に入り
                _action.postValue(RankingTitle(PurchasedVolumeAndIssueFragmentFactory.BookmarkTitle(titleId)))
            }
            OperationMode.HISTORY -> {
                //閲覧履歴
                _action.postValue(RankingTitle(PurchasedVolumeAndIssueFragmentFactory.HistoryTitle(titleId)))
            }
            else -> {
                //処理なし
            }
        }
    }

    /**
     * This uses value, so it must be called on the main thread. Setting the same mode again still
     * emits, which reloads the list.
     */
    fun setMode(operationMode: OperationMode) {
        _mode.value = operationMode
    }

    fun openGenreTitle(titleGenre: TitleGenre, titleId: Int) {
        when (titleGenre) {
            TitleGenre.MANGA -> {
                //漫画
                _action.postValue(RankingTitle(PurchasedVolumeAndIssueFragmentFactory.MangaTitle(titleId)))
            }
            TitleGenre.NOVEL -> {
                //小説
                _action.postValue(RankingTitle(PurchasedVolumeAndIssueFragmentFactory.NovelTitle(titleId)))
            }
            TitleGenre.LAB -> {
                //ラボ
                _action.postValue(RankingTitle(PurchasedVolumeAndIssueFragmentFactory.LabTitle(titleId)))
            }
            else -> {
                //処理なし
            }
        }
    }

    /**
     * Setting Clear synchronously means an observer that subscribes again receives Clear, not the
     * last navigation request.
     */
    fun clearAction() {
        _action.value = RankingTitle(PurchasedVolumeAndIssueFragmentFactory.Clear)
    }

    /**
     * MediatorLiveData only listens to its sources while it has an active observer, so loads start
     * only while list is being observed.
     */
    init {
        _list.addSource(_mode) {
            loadProcess(it)
        }
    }

    // 「お気に入り」
    private fun loadBookmarkHistory(sortMethod: TitleFilter?, isReloading: Boolean) {
        _status.postValue(if (isReloading) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            // The whole ApiResult, success or error, replaces the current list value. The
            // coroutine runs on the main dispatcher, so value can be set directly.
            _list.value = getHistoryIndexByBookmarkUseCase.load(sortMethod)

            // LoadedState is posted after both success and error results.
            _status.postValue(RankingState.LoadedState)
        }
    }

    // 「閲覧履歴」
    private fun loadReadHistory(sortMethod: TitleFilter?,isReloading: Boolean) {
        _status.postValue(if (isReloading) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            _list.value = getHistoryIndexByLastReadUseCase.load(sortMethod)

            _status.postValue(RankingState.LoadedState)
        }
    }


    /**
     * This always reloads bookmarks with a null filter, whatever _mode holds and whatever filter
     * was chosen before.
     */
    fun deleteBookmark(titleId: Int, isReloading: Boolean = false) {
        _status.postValue(if (isReloading) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            when (val result = bookmarkUseCase.remove(titleId)) {
                is ApiResult.Success -> {
                    Logger.log("お気に入りを削除しました。")
                    // This starts a second coroutine and posts its own status. The LoadedState
                    // below is therefore posted before that reload finishes.
                    loadBookmarkHistory(null, isReloading)
                    // The removal is tracked only after it succeeds.
                    tracker2.track(TrackEvent.RemoveBookmark(titleId))
                }
                is ApiResult.Error -> {
                    // The error replaces the displayed list, so the screen shows the failure
                    // instead of the old titles.
                    _list.value = result
                }
            }
            _status.postValue(RankingState.LoadedState)
        }
    }

    /**
     * リストから削除.
     *
     */
    fun listFromDelete(titleId: Int, isReloading: Boolean = false) {
        _status.postValue(if (isReloading) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            // The use case takes a list of ids, so the single title is wrapped. On success the
            // read history reloads with a null filter.
            when (val result = hideReadLogUseCase.remove(listOf(titleId))) {
                is ApiResult.Success -> {
                    Logger.log("リストから削除")
                    //閲覧履歴再取得
                    loadReadHistory(null, isReloading)
                }
                is ApiResult.Error -> {
                    _list.value = result
                }
            }
            _status.postValue(RankingState.LoadedState)
        }
    }

    /**
     * 「すべて表示」選択.
     */
    fun onAllTitleSelected() {
        // If no mode has been set, the selection is ignored and nothing is tracked. The load runs
        // with isReloading false, so the status goes Idle.
        _mode.value?.let { mode ->
            // ダイアログから選択されたフィルター条件に応じてリスト更新
            val filterMode = TitleFilter.ALL
            loadProcess(mode, filterMode)
            trackFilterSelection(mode, filterMode)
        }
    }
    /**
     * 「未読あり」選択.
     */
    fun onNotReadTitleSelected() {
        _mode.value?.let { mode ->
            // ダイアログから選択されたフィルター条件に応じてリスト更新
            val filterMode = TitleFilter.UNREAD
            loadProcess(mode, filterMode)
            trackFilterSelection(mode, filterMode)
        }
    }

    /**
     * 「更新のみ」選択.
     */
    fun onUpdataTitleSelected() {
        _mode.value?.let { mode ->
            // ダイアログから選択されたフィルター条件に応じてリスト更新
            val filterMode = TitleFilter.UPDATE
            loadProcess(mode, filterMode)
            trackFilterSelection(mode, filterMode)
        }
    }

    /**
     * 現在の mode から列挙処理を再実行する。
     * @param isReloading プルダウン更新の動きをするか
     */
    fun reload(isReloading: Boolean = false) {
        // No filter is passed, so a filter chosen earlier is not reapplied on reload.
        _mode.value?.let { loadProcess(it, isReloading = isReloading) }
    }


    /**
     * トラッカーに選択イベント情報を通知する。
     * @param mode 表示種別
     * @param filter フィルター
     */
    private fun trackFilterSelection(mode: OperationMode, filter: TitleFilter) {
        val selectedName: String
        val filterName: String

        // For any mode other than BOOKMARK or HISTORY, the method returns before sending an event.
        when (mode) {
            OperationMode.BOOKMARK -> {
                selectedName = "お気に入り"
            }
            OperationMode.HISTORY -> {
                selectedName = "閲覧履歴"
            }
            else -> return
        }

        // This when covers every TitleFilter value, which lets filterName be definitely assigned
        // without an else branch.
        when (filter) {
            TitleFilter.ALL -> {
                filterName = "全て"
            }
            TitleFilter.UNREAD -> {
                filterName = "未読あり"
            }
            TitleFilter.UPDATE -> {
                filterName = "更新作品"
            }
        }

        val event = TrackEvent.FilterSelection(selectedName, filterName)
        tracker2.track(event)
    }

    // ------------------------------------------------------------------------
    // Lifecycle Callbacks
    // ------------------------------------------------------------------------

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // A screen is tracked only for the two known modes. Before setMode the value is null, so
        // nothing is tracked. The callback runs only while this object is registered as an
        // observer on a lifecycle.
        val event = when (_mode.value) {
            OperationMode.BOOKMARK -> ScreenEvent.Bookmark
            OperationMode.HISTORY -> ScreenEvent.History
            else -> return
        }
        tracker2.trackScreen(event)
    }
}
