/*
 * Loads the gravure index through the use case and exposes three LiveData values: the items, a
 * loading state and an optional error. Construction starts the first load, and refreshGravureIndex
 * starts later ones. Each load posts a starting state, then runs in viewModelScope. It posts
 * either the items or an empty list with the error, and finally Done. Title taps go to the
 * delegate as a top action.
 */
package jp.co.obnoto.mangapark.ui.top.gravure

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.GravureItem
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.gravure.GetGravureIndexUseCase
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class GravureTopViewModel(
    private val delegate: TopViewModelDelegate,
    private val gravureIndexUseCase: GetGravureIndexUseCase
) : ViewModel(), LifecycleObserver, TopViewModelDelegate by delegate {

    private val _banners = MutableLiveData<LoadingState>()
    val banners: LiveData<LoadingState>
        get() = _banners

    private val _gravureIndexList = MutableLiveData<List<GravureItem>>()
    val gravureIndexList: LiveData<List<GravureItem>>
        get() = _gravureIndexList

    private val _dialog = MutableLiveData<ApiError?>()
    val dialog: LiveData<ApiError?>
        get() = _dialog

    init {
        refreshGravureIndex()
    }

    fun openTitle(id: Int) {
        onTopAction(TopDelegateAction.OpenTitle(id))
    }

    fun refreshGravureIndex(refresh: Boolean = false) {
        fetchGravureIndex(refresh)
    }

    private fun fetchGravureIndex(refresh: Boolean) {
        // Only a refresh reports LoadingStarted, and the load started from init posts IdleState.
        // For example, refreshGravureIndex(true) posts LoadingStarted and later Done.
        _banners.postValue(if (refresh) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = gravureIndexUseCase.execute()) {
                is Result.Success -> {
                    _gravureIndexList.postValue(result.value.items)
                    // Posting null replaces any error left by an earlier failed load.
                    _dialog.postValue(null)
                }
                is Result.Failure -> {
                    // A failure replaces earlier items with an empty list rather than keeping
                    // them.
                    _gravureIndexList.postValue(listOf())
                    _dialog.postValue(result.error)
                }
            }

            // Done is posted after either branch, once the use case has returned.
            _banners.postValue(LoadingState.Done)
        }
    }
}
