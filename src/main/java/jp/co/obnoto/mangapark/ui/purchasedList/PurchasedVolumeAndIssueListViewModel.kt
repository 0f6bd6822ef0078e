/*
 * Shows the chapters a user has bought for one title and turns taps into one-shot viewer, store or
 * chapter-click events. Title name, id and genre are read from saved state when the view model is
 * built. reload, refresh and resetFilters all run the same fetch, which writes load status,
 * chapter group and error into one state flow. Expanding or collapsing rewrites the chapter list
 * held in that state and saves the flag to preferences, so these calls do nothing until a load has
 * succeeded. Events are sent with postValue, so callers need not be on the main thread.
 */
package jp.co.obnoto.mangapark.ui.purchasedList

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.Chapter
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.MangaViewerRequest
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import lj.GetPurchasedChapterByTitleUseCase
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import ic.PreferenceStorage
import jp.co.obnoto.mangapark.core.common.ApiResult
import zg.PurchasedChapterListState

class PurchasedVolumeAndIssueListViewModel(
    savedStateHandle: SavedStateHandle,
    private val getPurchasedChapterByTitleUseCase: GetPurchasedChapterByTitleUseCase,
    private val preferenceStorage: PreferenceStorage,
    private val tracker2: Tracker,
) : ViewModel() {

    /**
     * Each of these keys must be in the saved state. requireNotNull throws when one is missing, so
     * construction fails instead of showing a screen without a title.
     */
    private val titleName: String = requireNotNull(savedStateHandle["titleName"])
    private val titleId: Int = requireNotNull(savedStateHandle["titleId"])
    /**
     * The genre arrives as its enum constant name and is turned back into a TitleGenre with
     * enumValueOf. This property is read only by trackSelection.
     */
    private val titleGenre: TitleGenre = requireNotNull(enumValueOf<TitleGenre>(savedStateHandle["titleGenre"] ?: ""))

    private val mutableState = MutableStateFlow(
        PurchasedChapterListState(
            titleName = titleName
        )
    )
    val uiState: StateFlow<PurchasedChapterListState> = mutableState.asStateFlow()

    private val mutableEvents = MutableLiveData<SpecialEvent?>()
    val events: LiveData<SpecialEvent?> = mutableEvents

    /**
     * isRefreshing picks Loading or Idle while the call runs. A success stores the group and
     * clears any earlier error. A failure stores the error and leaves the previous chapter group
     * in place.
     */
    private fun fetchChapters(isRefreshing: Boolean) {
        mutableState.update { state ->
            state.copy(
                loadStatus = if (isRefreshing) LoadStatus.Loading else LoadStatus.Idle,
            )
        }
        viewModelScope.launch {
            when (val result = getPurchasedChapterByTitleUseCase(titleId)) {
                is ApiResult.ApiResultSuccess -> {
                    mutableState.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            chapterGroup = result.value,
                            error = null,
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    mutableState.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error,
                        )
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the first successful load. first throws NoSuchElementException when the
     * id is not in the loaded group. COMIC and MAGAZINE chapters open as free with auto-purchase
     * off; any other type posts no event.
     */
    fun openChapterById(id: Int) {
        val chapterGroup = uiState.value.chapterGroup ?: return
        val chapter = chapterGroup.chapters.first { it.id == id }
        when (chapter.type) {
            TitleGenre.COMIC -> {
                mutableEvents.postValue(
                    SpecialEvent(PurchasedVolumeAndIssueListEvent.ComicViewer(
                        VolumeViewerRequest(
                            chapterId = id,
                            autoPurchase = false,
                            isFree = true
                        )
                    )))
            }
            TitleGenre.MAGAZINE -> {
                mutableEvents.postValue(
                    SpecialEvent(
                        PurchasedVolumeAndIssueListEvent.MagazineViewer(
                            MangaViewerRequest(
                                chapterId = id,
                                autoPurchase = false,
                                isFree = true,
                                showcaseIssue = false,
                                titleGenre = chapter.type
                            )
                        )
                    )
                )
            }
            else -> Unit
        }
    }

    fun reload() {
        fetchChapters(isRefreshing = false)
    }

    fun refresh() {
        fetchChapters(isRefreshing = true)
    }

    /**
     * Always requests a paid open with auto-purchase on, whatever the genre.
     */
    fun openVolumeViewer(id: Int) {
        mutableEvents.postValue(
            SpecialEvent(
                PurchasedVolumeAndIssueListEvent.VolumeViewer(
                    VolumeViewerRequest(
                        chapterId = id,
                        autoPurchase = true,
                        isFree = false,
                    )
                )
            )
        )
    }

    /**
     * Branches on the genre passed in, not on the one read from saved state. Both branches request
     * a free open with auto-purchase on.
     */
    fun openViewer(id: Int, titleGenre: TitleGenre) {
        when (titleGenre) {
            TitleGenre.COMIC -> {
                mutableEvents.postValue(
                    SpecialEvent(PurchasedVolumeAndIssueListEvent.ComicViewer(
                        VolumeViewerRequest(
                            chapterId = id,
                            autoPurchase = true,
                            isFree = true
                        )
                    )))
            }
            TitleGenre.MAGAZINE -> {
                mutableEvents.postValue(
                    SpecialEvent(PurchasedVolumeAndIssueListEvent.MagazineViewer(MangaViewerRequest(
                        chapterId = id,
                        autoPurchase = true,
                        isFree = true,
                        showcaseIssue = false,
                        titleGenre = titleGenre
                    )))
                )
            }
            else -> Unit
        }
    }

    fun openStore(id: Int) {
        mutableEvents.postValue(SpecialEvent(PurchasedVolumeAndIssueListEvent.Store(id)))
    }

    /**
     * groupId is null when no chapter group has been loaded yet.
     */
    private fun postChapterSelected(chapter: Chapter) {
        val state = uiState.value
        mutableEvents.postValue(
            SpecialEvent(PurchasedVolumeAndIssueListEvent.ChapterClick(
                chapter = chapter,
                groupId = state.chapterGroup?.id
            ))
        )
    }

    fun onChapterClick(chapter: Chapter) {
        postChapterSelected(chapter)
    }

    /**
     * Returns at once when the list is already expanded. With no group loaded the check fails, but
     * updateAscending then returns early. Example: when isExpanded is false, the chapters are
     * replaced by the result of kk.s_2.Q0, isExpanded and isSorted become true, and true is saved.
     */
    fun expandList() {
        val state = uiState.value
        if (state.chapterGroup?.isExpanded == true) return
        updateAscending(ascending = true)
    }

    fun collapseList() {
        val state = uiState.value
        // This is the same guard in reverse. When isExpanded is true, the call goes through and
        // sets the flag to false. When it is already false, the method returns at once.
        if (state.chapterGroup?.isExpanded == false) return
        updateAscending(ascending = false)
    }

    fun resetFilters() {
        mutableState.update { state ->
            state.copy(
                error = null,
            )
        }
        fetchChapters(isRefreshing = false)
    }

    /**
     * Other genres send no analytics event.
     */
    fun trackSelection() {
        when(titleGenre) {
            TitleGenre.COMIC -> {
                tracker2.track(
                    AnalyticsEvent.ComicPurchaseList(
                        titleId = titleId,
                        title = titleName
                    )
                )
            }
            TitleGenre.MAGAZINE -> {
                tracker2.track(
                    AnalyticsEvent.MagazinePurchaseList(
                        titleId = titleId,
                        title = titleName
                    )
                )
            }
            else -> Unit
        }
    }

    /**
     * The new group is built from the group read before update. The flag is saved only after the
     * state has changed, and never when no group is loaded.
     */
    private fun updateAscending(ascending: Boolean) {
        val chapterGroup = uiState.value.chapterGroup ?: return
        val entities = kk.s_2.Q0(chapterGroup.chapters)

        mutableState.update { state ->
            state.copy(
                chapterGroup = chapterGroup.copy(
                    chapters = entities,
                    isExpanded = ascending
                ),
                isSorted = true
            )
        }

        saveDisplayFlag(ascending)
    }

    private fun saveDisplayFlag(ascending: Boolean) {
        preferenceStorage.save(ascending)
    }
}
