/*
 * Loads the read history through GetReadLogViewDataUseCase and exposes it as LiveData, along with
 * a load status and one-shot navigation events. Construction starts an unfiltered load. reload and
 * the three filter methods start a new load, and each load posts its status before the use case
 * runs and Loaded after it returns. The list controller calls openTitle, which maps a title genre
 * to a navigation event. TitleListState members are forwarded to the injected delegate.
 */
package jp.co.obnoto.mangapark.ui.top.read_log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import filter.FilterType as ReadLogFilter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import kotlinx.coroutines.launch
import screenstate.TitleListState
import tracking.Tracker
import tracking.trackScreen
import usecase.GetReadLogViewDataUseCase

class ReadLogViewModel(
    delegate: TitleListState,
    private val tracker: Tracker,
    private val getReadLogViewDataUseCase: GetReadLogViewDataUseCase,
) : ViewModel(), DefaultLifecycleObserver, TitleListState by delegate {

    private val loadStateData = MutableLiveData<LoadStatus>()
    val loadState: LiveData<LoadStatus> = loadStateData

    private val readLogItemsData = MediatorLiveData<Any?>()
    val readLogItems: LiveData<Any?> = readLogItemsData

    private val navigationEventsData = MutableLiveData<SpecialEvent<NavigationEvent>>()
    val navigationEvents: LiveData<SpecialEvent<NavigationEvent>> = navigationEventsData

    /**
     * Runs at construction, so data starts loading before any view observes it.
     */
    init {
        loadReadLog()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Reported on every resume, as long as this object is registered as an observer of a
        // lifecycle.
        tracker.trackScreen(Tracker.Screen.TOP_MANGA_READING_HISTORY)
    }

    /**
     * Passes no filter, so a filter chosen through loadAll, loadUnread or loadUpdated is not kept.
     */
    fun reload() {
        loadReadLog()
    }

    fun loadAll() {
        loadReadLog(filter = ReadLogFilter.ALL)
    }

    fun loadUnread() {
        loadReadLog(filter = ReadLogFilter.UNREAD)
    }

    fun loadUpdated() {
        loadReadLog(filter = ReadLogFilter.UPDATE)
    }

    private fun loadReadLog(
        filter: ReadLogFilter? = null,
        silent: Boolean = false,
    ) {
        // A normal load posts Loading and a silent one posts Idle; Loaded follows only after the
        // use case returns.
        loadStateData.postValue(if (silent) LoadStatus.Idle else LoadStatus.Loading)

        // viewModelScope runs on the main dispatcher, so value can be assigned directly, and the
        // coroutine is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            val viewData = getReadLogViewDataUseCase.execute(filter)
            readLogItemsData.value = viewData
            loadStateData.postValue(LoadStatus.Loaded)
        }
    }

    fun openTop() {
        // resetState is reached through the TitleListState delegate and runs before the Top event
        // is emitted.
        resetState()
        navigationEventsData.value = SpecialEvent(NavigationEvent.Top)
    }

    fun openTitle(titleGenre: TitleGenre, titleId: Int) {
        when (titleGenre) {
            TitleGenre.MANGA -> {
                navigationEventsData.value = SpecialEvent(NavigationEvent.OpenManga(titleId))
            }
            TitleGenre.NOVEL -> {
                navigationEventsData.value = SpecialEvent(NavigationEvent.OpenNovel(titleId))
            }
            TitleGenre.LAB -> {
                navigationEventsData.value = SpecialEvent(NavigationEvent.OpenLab(titleId))
            }
            else -> {
                // do nothing
            }
        }
    }
}
