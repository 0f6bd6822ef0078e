/*
 * Loads the zenwa list through GetZenkanIndexUseCase and exposes it to the view as LiveData, along
 * with any ApiError and a loading state. Construction starts a load, and refresh starts another.
 * Each load posts a start state, then either the list with a cleared error or a null list with the
 * error, then Done. Selecting an item becomes an action dispatched through the delegated
 * TopViewModelDelegate.
 */
package jp.co.obnoto.mangapark.ui.top.zenwa

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Zenwa
import jp.co.obnoto.mangapark.shared.domain.zenkan.GetZenkanIndexUseCase
import jp.co.obnoto.mangapark.shared.result.Result
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class ZenwaViewModel(
        topViewModelDelegate: TopViewModelDelegate,
        private val getZenkanIndexUseCase: GetZenkanIndexUseCase
) : ViewModel(), LifecycleObserver, TopViewModelDelegate by topViewModelDelegate {

    private val mutableUiState = MutableLiveData<LoadingState>()
    val uiState: LiveData<LoadingState> = mutableUiState

    private val mutableError = MutableLiveData<ApiError?>()
    val error: LiveData<ApiError?> = mutableError

    private val mutableZenwaList = MutableLiveData<List<Zenwa>?>()
    val zenwaList: LiveData<List<Zenwa>?> = mutableZenwaList

    init {
        reload(false)
    }

    fun refresh(forceReload: Boolean = false) {
        reload(forceReload)
    }

    private fun reload(forceReload: Boolean) {
        // Only a forced reload posts LoadingStarted. The init load and a default refresh() post
        // IdleState, so no loading indicator is signalled for them.
        mutableUiState.postValue(if (forceReload) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = getZenkanIndexUseCase.execute()) {
                is Result.Success -> {
                    mutableZenwaList.postValue(result.value)
                    mutableError.postValue(null)
                }
                is Result.Failure -> {
                    // A failure posts null instead of keeping the previous list, so earlier data
                    // is cleared alongside the error.
                    mutableZenwaList.postValue(null)
                    mutableError.postValue(result.error)
                }
            }
            // Done is posted after either branch once the use case returns a result.
            mutableUiState.postValue(LoadingState.Done)
        }
    }

    // Opens the genre page of the selected title
    fun onZenwaSelected(zenwaIndex: Zenwa) {
        dispatchTopAction(TopDelegateAction.OpenTitleGenre(zenwaIndex.genreId, zenwaIndex.genreName))
    }
}
