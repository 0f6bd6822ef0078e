/*
 * Holds the screen state for one special, whose id comes from the "specialId" saved-state entry,
 * and turns user actions into use-case calls. fetchSpecial loads the special into uiState. Adding
 * or removing a bookmark posts a message event and, on success, calls fetchSpecial again, so the
 * shown bookmark state comes from reloaded data. Each of these operations first sets status to
 * Loading or Idle, launches a coroutine in viewModelScope and ends by setting status to Loaded.
 * One-off actions such as toasts and navigation go out through the events LiveData, while lasting
 * data stays in uiState.
 */
package jp.co.obnoto.mangapark.ui.manga.special

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import aj.BookmarkUseCase
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import qg.SpecialUiState
import jp.co.obnoto.mangapark.core.common.ApiResult
import yj.GetSpecialUseCase

class MangaSpecialViewModel(
    savedStateHandle: SavedStateHandle,
    private val getSpecialUseCase: GetSpecialUseCase,
    private val bookmarkUseCase: BookmarkUseCase,
    private val tracker2: Tracker
) : ViewModel() {
    private val _uiState = MutableStateFlow(SpecialUiState())
    val uiState: StateFlow<SpecialUiState> = _uiState.asStateFlow()

    private val _events = MutableLiveData<jp.co.obnoto.mangapark.core.common.SpecialEvent>()
    val events: LiveData<jp.co.obnoto.mangapark.core.common.SpecialEvent> = _events

    /**
     * requireNotNull throws IllegalArgumentException when the saved state has no "specialId", so
     * the view model cannot be created without it.
     */
    private val specialId: Int = requireNotNull(savedStateHandle.get<Int>("specialId"))

    private fun addBookmark(specialId: Int, withLoading: Boolean = false) {
        _uiState.update {
            it.copy(
                status = if (withLoading) {
                    LoadStatus.Loading
                } else {
                    LoadStatus.Idle
                }
            )
        }

        // postValue hands the event to the main thread, and if several are posted before delivery,
        // observers see only the last one.
        viewModelScope.launch {
            when (bookmarkUseCase.add(specialId)) {
                is ApiResult.Success -> {
                    _events.postValue(jp.co.obnoto.mangapark.core.common.SpecialEvent(SpecialAction.ShowMessage(R.string.toast_bookmark_success)))
                    // fetchSpecial only launches another coroutine, so the Loaded update below
                    // runs before the reloaded special arrives; that fetch sets Loaded again when
                    // it finishes.
                    fetchSpecial()
                }
                is ApiResult.Failure -> {
                    _events.postValue(jp.co.obnoto.mangapark.core.common.SpecialEvent(SpecialAction.ShowMessage(R.string.toast_bookmark_add_fail)))
                }
            }
            _uiState.update {
                it.copy(
                    status = LoadStatus.Loaded
                )
            }
        }
    }

    private fun removeBookmark(specialId: Int, withLoading: Boolean = false) {
        _uiState.update {
            it.copy(
                status = if (withLoading) {
                    LoadStatus.Loading
                } else {
                    LoadStatus.Idle
                }
            )
        }

        viewModelScope.launch {
            when (bookmarkUseCase.remove(specialId)) {
                is ApiResult.Success -> {
                    _events.postValue(jp.co.obnoto.mangapark.core.common.SpecialEvent(SpecialAction.ShowMessage(R.string.toast_bookmark_delete_success)))
                    // Only a successful removal reloads the special; on failure the current data
                    // is kept and only the failure message is posted.
                    fetchSpecial()
                }
                is ApiResult.Failure -> {
                    _events.postValue(jp.co.obnoto.mangapark.core.common.SpecialEvent(SpecialAction.ShowMessage(R.string.toast_bookmark_delete_fail)))
                }
            }
            _uiState.update {
                it.copy(
                    status = LoadStatus.Loaded
                )
            }
        }
    }

    private fun fetchSpecial(withLoading: Boolean = false) {
        _uiState.update {
            it.copy(
                status = if (withLoading) {
                    LoadStatus.Loading
                } else {
                    LoadStatus.Idle
                }
            )
        }

        viewModelScope.launch {
            // Each call reads the saved-state specialId, not the id passed to the bookmark
            // methods.
            when (val result = getSpecialUseCase.execute(specialId)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        // This copy does not touch error, so an error left by an earlier failed
                        // fetch stays set after a later success unless retrySpecial cleared it.
                        it.copy(
                            status = LoadStatus.Loaded,
                            specialInfo = result.value
                        )
                    }

                    // Loads started by fetchSpecialWithLoading do not report a view. Fetches from
                    // retry, refetch and bookmark changes do report one, so each of those reports
                    // again.
                    if (!withLoading) reportSpecialView()
                }
                is ApiResult.Failure -> {
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }
        }
    }

    private fun reportSpecialView() {
        // Returns without tracking if nothing has loaded yet or the loaded special has no
        // titleCode.
        val specialInfo = _uiState.value.specialInfo ?: return
        val titleCode = specialInfo.titleCode ?: return
        tracker2.track(
            AnalyticsEvent.SpecialViewed(
                specialId = specialId,
                titleCode = titleCode
            )
        )
    }

    fun toggleBookmark(specialId: Int, specialBookmarked: Boolean) {
        // specialBookmarked is the current state: true removes the bookmark and false adds it.
        if (specialBookmarked) {
            removeBookmark(specialId)
        } else {
            addBookmark(specialId)
        }
    }

    fun retrySpecial() {
        // Clearing error here is what removes an earlier failure, because a successful fetch does
        // not reset it.
        _uiState.update {
            it.copy(error = null)
        }
        fetchSpecial()
    }

    fun refetchSpecial() {
        fetchSpecial()
    }

    fun onViewTracked() {
        reportSpecialView()
    }

    fun fetchSpecialWithLoading() {
        fetchSpecial(withLoading = true)
    }

    fun openTitleGenre(titleGenre: TitleGenre, titleId: Int) {
        // Any genre other than MANGA, LAB or NOVEL maps to null, and then no event is posted.
        when (titleGenre) {
            TitleGenre.MANGA -> SpecialAction.OpenManga(titleId)
            TitleGenre.LAB -> SpecialAction.OpenLab(titleId)
            TitleGenre.NOVEL -> SpecialAction.OpenNovel(titleId)
            else -> null
        }?.let {
            _events.postValue(jp.co.obnoto.mangapark.core.common.SpecialEvent(it))
        }
    }
}
