/*
 * Holds the state for a lab title list that shows either a feedback index or a manga ranking, each
 * fetched through its own use case. Public actions choose the type, then dispatchLoad sends it to
 * the matching loader. The loader marks the status, fetches in viewModelScope and stores Loaded
 * with items or an error. Navigation leaves as one-shot SpecialEvent values on events.
 */
package jp.co.obnoto.mangapark.ui.lab.title.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import entity.LabTitleListItems
import common.LoadStatus
import common.SpecialEvent
import usecase.GetLabIndexByFeedbackUseCase
import usecase.GetLabMangaRankingUseCase
import result.ApiResult
import labtitlelist.LabListType
import labtitlelist.TitleListState

class LabTitleListViewModel(
    private val getLabIndexByFeedbackUseCase: GetLabIndexByFeedbackUseCase,
    private val getLabMangaRankingUseCase: GetLabMangaRankingUseCase
) : ViewModel() {
    /**
     * Changed only through update with copy, so each change keeps the fields it does not name, and
     * a failed fetch leaves the last items in place.
     */
    private val uiState = MutableStateFlow(TitleListState())
    val uiStateFlow = uiState.asStateFlow()

    private val mutableEvents = MutableLiveData<SpecialEvent>()
    val events: LiveData<SpecialEvent> = mutableEvents

    /**
     * Nothing loads at construction, and refresh or reload before any selectType fetches the
     * ranking.
     */
    private var currentType: LabListType = LabListType.RANKING

    /**
     * Any type other than FEEDBACK or RANKING falls to else, starts no fetch and leaves the state
     * unchanged.
     */
    private fun dispatchLoad(type: LabListType, forceReload: Boolean) {
        when (type) {
            LabListType.FEEDBACK -> loadFeedback(forceReload)
            LabListType.RANKING -> loadRanking(forceReload)
            else -> Unit
        }
    }

    private fun loadFeedback(forceReload: Boolean) {
        // Only a forced reload shows Loading, while refresh and selectType set Idle, so the screen
        // can tell the two apart.
        uiState.update {
            it.copy(
                loadStatus = if (forceReload) LoadStatus.Loading else LoadStatus.Idle
            )
        }

        // Success replaces items but leaves error as it was, so only refresh clears an earlier
        // error.
        viewModelScope.launch {
            when (val res = getLabIndexByFeedbackUseCase.invoke()) {
                is ApiResult.ApiResultSuccess<LabTitleListItems> -> {
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            items = res.value
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = res.error
                        )
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as loadFeedback but uses the ranking use case.
     */
    private fun loadRanking(forceReload: Boolean) {
        uiState.update {
            it.copy(
                loadStatus = if (forceReload) LoadStatus.Loading else LoadStatus.Idle
            )
        }

        viewModelScope.launch {
            when (val res = getLabMangaRankingUseCase.invoke()) {
                is ApiResult.ApiResultSuccess<LabTitleListItems> -> {
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            items = res.value
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = res.error
                        )
                    }
                }
            }
        }
    }

    fun refresh() {
        // The error is cleared before loading, so a successful result afterwards shows no old
        // error.
        uiState.update { it.copy(error = null) }
        dispatchLoad(currentType, forceReload = false)
    }

    fun selectType(type: LabListType) {
        // The type is stored before dispatch, so later refresh and reload calls fetch this type
        // again.
        currentType = type
        dispatchLoad(type, forceReload = false)
    }

    fun onBackClicked() {
        mutableEvents.postValue(SpecialEvent(LabTitleEvent.Back))
    }

    /**
     * Unlike refresh, this keeps any current error and shows Loading.
     */
    fun reload() {
        dispatchLoad(currentType, forceReload = true)
    }

    fun onItemClicked(id: Int) {
        mutableEvents.postValue(SpecialEvent(LabTitleEvent.ItemClicked(id)))
    }
}
