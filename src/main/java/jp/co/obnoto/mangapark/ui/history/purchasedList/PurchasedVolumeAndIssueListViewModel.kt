/*
 * Loads and shows the purchased chapters of one title. setTitle stores the title id, genre and
 * name, and the id change makes the mediator load chapters through the use case. The load phase,
 * the result and an emptiness flag are then published as LiveData. User actions become navigation
 * or list events wrapped in RankingTitle on screenEvents. A load-more flag lives inside the loaded
 * state and is copied to preference storage. As a lifecycle observer, it tracks a genre-specific
 * screen on each resume from the stored title data.
 */
package jp.co.obnoto.mangapark.ui.history.purchasedList

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.ClearSelection
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.Refresh
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.ScrollTo
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.ShowChapter
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.ShowComicTitle
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.ShowComicVolumeList
import jp.co.obnoto.mangapark.ui.history.purchasedList.PurchasedVolumeAndIssueListEvent.ShowMagazineIssue
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.ComicTitleParams
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.MagazineTitleParams
import jb.withTitleScreen
import jh.ApiResult
import jh.dataOrNull
import kotlinx.coroutines.launch
import rc.PreferenceStorage
import ub.Tracker
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.ui.common.RankingTitle
import we.PurchasedVolumeAndIssueListState
import wh.GetPurchasedChapterByTitleUseCase
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleGenre

class PurchasedVolumeAndIssueListViewModel(
    private val getPurchasedChapterByTitleUseCase: GetPurchasedChapterByTitleUseCase,
    private val preferenceStorage: PreferenceStorage,
    private val tracker: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Load phase: IdleState for a first load, ReloadingState when reload asks for it, then
     * LoadedState once the use case returns.
     */
    private val _rankingState = MutableLiveData<RankingState>()
    val rankingState: LiveData<RankingState> = _rankingState

    /**
     * Mediator so that each new _titleId value runs load. LiveData forwards source changes only
     * while this has an active observer, so the load waits until purchasedState is observed.
     */
    private val _purchasedState = MediatorLiveData<ApiResult<PurchasedVolumeAndIssueListState>>()
    val purchasedState: LiveData<ApiResult<PurchasedVolumeAndIssueListState>> = _purchasedState

    private val _screenEvents = MutableLiveData<RankingTitle>()
    val screenEvents: LiveData<RankingTitle> = _screenEvents
    /**
     * Set only by setTitle; reload returns early while it is unset.
     */
    private val _titleId = MutableLiveData<Int>()
    /**
     * True when the result has no data or an empty chapter list, so a failed load also counts as
     * empty.
     */
    private val _isEmpty = MutableLiveData<Boolean>()
    val isEmpty: LiveData<Boolean> = _isEmpty

    /**
     * Genre and name come from setTitle and are read only by trackScreen.
     */
    private var titleGenre = TitleGenre.NONE
    private var titleName: String? = null

    init {
        _purchasedState.addSource(_titleId) {
            load(it)
        }
    }

    private fun load(titleId: Int, reloading: Boolean = false) {
        // postValue is dispatched later and only the last posted value is delivered. If the
        // coroutine finishes first, observers may see only LoadedState.
        _rankingState.postValue(if (reloading) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so this setValue reaches observers before
            // the posted LoadedState does.
            _purchasedState.value = getPurchasedChapterByTitleUseCase.invoke(titleId)
            _rankingState.postValue(RankingState.LoadedState)
            _isEmpty.value = _purchasedState.value?.dataOrNull()?.chapters?.isEmpty() ?: true
        }
    }

    private fun showChapter(chapter: Chapter) {
        // The issue is null when nothing is loaded, and the chapter event is still sent.
        val issue = _purchasedState.value?.dataOrNull()?.issue
        _screenEvents.postValue(RankingTitle(ShowChapter(chapter, issue)))
    }

    private fun loadMore(isLoadingMore: Boolean) {
        // Does nothing without loaded data. Only isLoadingMore changes: Success(chapters=[a,b],
        // isLoadingMore=false) becomes Success(chapters=[a,b], isLoadingMore=true).
        val state = _purchasedState.value?.dataOrNull() ?: return
        val chapters = _purchasedState.value?.dataOrNull()?.chapters?.toList().orEmpty()
        _purchasedState.value = (ApiResult.Success(state.copy(chapters = chapters, isLoadingMore = isLoadingMore)))
        // Each toggle also stores the flag and sends ClearSelection.
        saveLoadingMore(isLoadingMore)
        _screenEvents.value = RankingTitle(ClearSelection)
    }

    private fun trackScreen() {
        // Genres other than comic and magazine give a null screen, which is passed to
        // withTitleScreen unchanged.
        val screen = when (titleGenre) {
            TitleGenre.COMIC -> Tracker.Screen.MYPAGE_PURCHASED_VOLUME_LIST
            TitleGenre.MAGAZINE -> Tracker.Screen.MYPAGE_PURCHASED_ISSUE_LIST
            else -> null
        }
        _titleId.value.withTitleScreen(screen, titleName) { titleId, _screen, titleName ->
            tracker.track(_screen, listOf(Tracker.Param.IntValue("title_id", titleId), Tracker.Param.StringValue("title_name", titleName)))
        }
    }

    fun openTitle(position: Int) {
        // Returns without loaded data. position is compared with each chapter's titleId, and first
        // throws if no loaded chapter matches.
        val chapters = _purchasedState.value?.dataOrNull() ?: return
        chapters.chapters.first { it.titleId == position }.let { chapter ->
            when (chapter.genre) {
                // Unlike onTitleClick, this requests no back button, and the magazine params take
                // the chapter's own genre.
                TitleGenre.COMIC -> _screenEvents.postValue(
                    RankingTitle(
                        ShowComicTitle(
                            ComicTitleParams(
                                titleId = position,
                                hasBackButton = false,
                                needShowChapters = true
                            )
                        )
                    )
                )
                TitleGenre.MAGAZINE -> _screenEvents.postValue(
                    RankingTitle(
                        ShowMagazineIssue(
                            MagazineTitleParams.create(
                                titleId = position,
                                hasBackButton = false,
                                needShowIssuePreview = true,
                                needSkipToFirstIssuePages = false,
                                titleGenre = chapter.genre
                            )
                        )
                    )
                )
                else -> Unit
            }
        }
    }

    /**
     * Builds the same events as openTitle from the given id and genre, but with a back button;
     * other genres send nothing.
     */
    fun onTitleClick(id: Int, genre: TitleGenre) {
        when (genre) {
            TitleGenre.COMIC -> _screenEvents.postValue(
                RankingTitle(
                    ShowComicTitle(
                        ComicTitleParams(
                            titleId = id,
                            hasBackButton = true,
                            needShowChapters = true
                        )
                    )
                )
            )
            TitleGenre.MAGAZINE -> _screenEvents.postValue(
                RankingTitle(
                    ShowMagazineIssue(
                        MagazineTitleParams.create(
                            titleId = id,
                            hasBackButton = true,
                            needShowIssuePreview = true,
                            needSkipToFirstIssuePages = false,
                            titleGenre = TitleGenre.MAGAZINE
                        )
                    )
                )
            )
            else -> Unit
        }
    }
    /**
     * For a comic id, opens the volume list with needShowChapters false.
     */
    fun onVolumeListClick(id: Int) {
        _screenEvents.postValue(
            RankingTitle(
                ShowComicVolumeList(
                    ComicTitleParams(
                        titleId = id,
                        hasBackButton = true,
                        needShowChapters = false
                    )
                )
            )
        )
    }

    fun onChapterClick(chapter: Chapter) {
        showChapter(chapter)
    }

    fun reload(reloading: Boolean = false) {
        // Passing reloading=true shows ReloadingState instead of IdleState during the load.
        val titleId = _titleId.value ?: return
        load(titleId, reloading)
    }

    fun onReachedEnd() {
        // Only an explicit false starts loading more, so nothing happens when no data is loaded.
        // Paired with the true check in cancelLoadingMore, loadMore always flips the flag and
        // never re-sends the same value.
        if (_purchasedState.value?.dataOrNull()?.isLoadingMore == false) {
            loadMore(true)
        }
    }

    fun cancelLoadingMore() {
        if (_purchasedState.value?.dataOrNull()?.isLoadingMore == true) {
            loadMore(false)
        }
    }

    fun scrollTo(position: Int) {
        _screenEvents.postValue(RankingTitle(ScrollTo(position)))
    }

    fun setTitle(titleId: Int, titleGenre: TitleGenre, titleName: String) {
        // Setting the id starts load through the mediator. Genre and name are stored afterwards,
        // which is fine because load does not read them.
        _titleId.value = titleId
        this.titleGenre = titleGenre
        this.titleName = titleName
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Runs on every resume, so each return to the screen is tracked again with the data from
        // setTitle.
        trackScreen()
    }

    private fun saveLoadingMore(isLoadingMore: Boolean) {
        preferenceStorage.setLoadingMore(isLoadingMore)
    }

    fun onRefresh() {
        // Only sends a Refresh event; it does not call load itself.
        _screenEvents.postValue(RankingTitle(Refresh))
    }
}
