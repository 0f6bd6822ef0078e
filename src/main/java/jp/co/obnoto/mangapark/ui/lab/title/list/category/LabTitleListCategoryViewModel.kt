/*
 * Holds the state for a lab title list filtered by one category id, fetched through a single use
 * case. setCategoryId stores the id and loads, and refresh and reload fetch again for the stored
 * id. Each fetch ends in Loaded with either items or an error. Back and item taps leave as
 * one-shot SpecialEvent values on events.
 */
package jp.co.obnoto.mangapark.ui.lab.title.list.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import labcategory.LabCategoryListState
import entity.LabTitleListItems
import common.LoadStatus
import common.SpecialEvent
import usecase.GetLabIndexByCategoryUseCase
import result.ApiResult

class LabTitleListCategoryViewModel(
    private val getLabIndexByCategoryUseCase: GetLabIndexByCategoryUseCase
) : ViewModel() {
    /**
     * This stays 0 until setCategoryId runs, so an earlier refresh or reload fetches category 0.
     */
    private var categoryId: Int = 0

    private val uiState = MutableStateFlow(LabCategoryListState())
    val uiStateFlow = uiState.asStateFlow()

    private val mutableEvents = MutableLiveData<SpecialEvent>()
    val events: LiveData<SpecialEvent> = mutableEvents

    private fun load(forceReload: Boolean) {
        // Only reload shows Loading, while refresh and setCategoryId set Idle.
        uiState.update {
            it.copy(
                loadStatus = if (forceReload) LoadStatus.Loading else LoadStatus.Idle
            )
        }

        viewModelScope.launch {
            // categoryId is read when the coroutine starts, so the id stored at that moment is the
            // one fetched.
            when (val res = getLabIndexByCategoryUseCase.invoke(categoryId)) {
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

    fun onBackClicked() {
        mutableEvents.postValue(SpecialEvent(LabTitleCategoryEvent.Back))
    }

    fun refresh() {
        // The error is cleared before loading, while reload keeps it.
        uiState.update { it.copy(error = null) }
        load(forceReload = false)
    }

    fun onItemClicked(id: Int) {
        mutableEvents.postValue(SpecialEvent(LabTitleCategoryEvent.ItemClicked(id)))
    }

    fun setCategoryId(id: Int) {
        // The id is stored before load, because load reads this field.
        categoryId = id
        load(forceReload = false)
    }

    fun reload() {
        load(forceReload = true)
    }
}
