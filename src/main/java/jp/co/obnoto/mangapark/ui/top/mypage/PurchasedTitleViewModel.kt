/*
 * Loads the titles the user has purchased for one genre and publishes the result, a loading state
 * and an emptiness flag through LiveData for the screen to observe. A genre must be stored with
 * setGenre first, because onStart and reload do nothing while none is set. Once set, each
 * lifecycle start or reload call runs the use case in viewModelScope. Clicks are turned into
 * RankingTitle actions, and analytics events and screen views are sent depending on the stored
 * genre.
 */
package jp.co.obnoto.mangapark.ui.top.mypage

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull
import kotlinx.coroutines.launch
import ub.AnalyticsTracker
import ub.ScreenEvent
import ub.TrackingEvent
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.ui.common.RankingTitle
import wh.GetTitleIndexByPurchasedUseCase
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex

class PurchasedTitleViewModel(
    private val getTitleIndexByPurchasedUseCase: GetTitleIndexByPurchasedUseCase,
    private val tracker2: AnalyticsTracker
) : ViewModel(), DefaultLifecycleObserver {
    /**
     * Moves to IdleState or ReloadingState when a load begins and to LoadedState after the use
     * case returns.
     */
    private val loadingStateMutable = MutableLiveData<RankingState>()
    val loadingState: LiveData<RankingState> = loadingStateMutable

    private val titleIndexMediator = MediatorLiveData<ApiResult<List<TitleIndex>>>()
    val titleIndex: LiveData<ApiResult<List<TitleIndex>>> = titleIndexMediator

    private val actions = MutableLiveData<RankingTitle>()
    val actionsLiveData: LiveData<RankingTitle> = actions

    /**
     * Stays null when getOrNull yields no list, so observers can tell a missing result from an
     * empty one.
     */
    private val isEmptyMutable = MutableLiveData<Boolean?>()
    val isEmpty: LiveData<Boolean?> = isEmptyMutable

    private val genre = MutableLiveData<TitleGenre>()
    private val genreLiveData: LiveData<TitleGenre> = genre

    /**
     * isReloading only chooses which state is shown while loading, and the same use case call runs
     * either way.
     */
    private fun loadTitleIndex(isReloading: Boolean, titleGenre: TitleGenre) {
        val newState = if (isReloading) {
            RankingState.ReloadingState
        } else {
            RankingState.IdleState
        }
        // postValue hands the value to the main thread later, so this call works from any thread.
        loadingStateMutable.postValue(newState)

        viewModelScope.launch {
            val titleIndex = getTitleIndexByPurchasedUseCase.execute(titleGenre)
            // The result and isEmpty are set directly, but LoadedState is posted, so observers get
            // the data before the loaded state.
            titleIndexMediator.value = titleIndex
            isEmptyMutable.value = titleIndex.getOrNull()?.isEmpty()
            loadingStateMutable.postValue(RankingState.LoadedState)
        }
    }

    private fun trackComicListEmpty() {
        // Nothing is tracked until a load has produced a list, and an empty list is reported as
        // true.
        val titles = titleIndexMediator.value?.getOrNull() ?: return
        tracker2.trackEvent(TrackingEvent.ComicListEmpty(titles.isEmpty()))
    }

    private fun trackMagazineListEmpty() {
        val titles = titleIndexMediator.value?.getOrNull() ?: return
        tracker2.trackEvent(TrackingEvent.MagazineListEmpty(titles.isEmpty()))
    }

    fun reload(isReloading: Boolean = false) {
        // Does nothing until setGenre has been called.
        val titleGenre = genre.value ?: return
        loadTitleIndex(isReloading, titleGenre)
    }

    fun setGenre(titleGenre: TitleGenre) {
        // Only stores the genre, and the next onStart or reload uses it to load.
        genre.value = titleGenre
    }

    fun onMoreClicked() {
        // Only COMIC and MAGAZINE produce a tracking event and an action, and any other or unset
        // genre makes the click do nothing.
        val scene = when (genre.value) {
            TitleGenre.COMIC -> {
                trackComicListEmpty()
                TitleAction.Comic
            }
            TitleGenre.MAGAZINE -> {
                trackMagazineListEmpty()
                TitleAction.Magazine
            }
            else -> null
        }
        scene?.let {
            actions.postValue(RankingTitle(it))
        }
    }

    fun onTitleClicked(id: Int, titleName: String, titleGenre: TitleGenre) {
        actions.postValue(RankingTitle(TitleAction.Title(id, titleName, titleGenre)))
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // Reloads each time the observed lifecycle starts, so the list is fetched again when the
        // screen returns.
        val titleGenre = genre.value ?: return
        loadTitleIndex(isReloading = false, titleGenre)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // A screen view is tracked only for COMIC or MAGAZINE, and other genres send nothing.
        val screenEvent = when (genre.value) {
            TitleGenre.COMIC -> ScreenEvent.ComicTab
            TitleGenre.MAGAZINE -> ScreenEvent.MagazineTab
            else -> null
        }
        screenEvent?.let {
            tracker2.trackScreen(it)
        }
    }
}
