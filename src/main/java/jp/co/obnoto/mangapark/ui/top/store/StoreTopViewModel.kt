/*
 * Holds the store top screen's state and turns user taps into analytics calls and one-shot screen
 * effects. Loading goes through refresh. It first sets a status, then runs in viewModelScope to
 * fetch the store index and, only on success, the config. Both results are folded into one
 * StoreTopState, exposed as stateFlow. Tap handlers usually send a tracker2 event first and then
 * post a StoreTopEffect wrapped in SpecialEvent on events. Some navigation is handed to the
 * StoreTopNavigator delegate, which this class also implements by delegation.
 */
package jp.co.obnoto.mangapark.ui.top.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import entity.StoreConfig
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull
import storeusecase.StoreIndexUseCase
import storeusecase.StoreConfigUseCase
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate as StoreTopNavigator
import jp.co.obnoto.mangapark.navigation.Destination.HistoryTarget
import storetop.StoreTopState
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import tracking.Tracker
import tracking.AnalyticsEvent
import tracking.ScreenEvent
import tracking.track
import tracking.trackScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StoreTopViewModel(
    private val delegate: StoreTopNavigator,
    private val getStoreIndexUseCase: StoreIndexUseCase,
    private val getStoreConfigForABTestUseCase: StoreConfigUseCase,
    private val tracker2: Tracker
) : ViewModel(),
    StoreTopNavigator by delegate {
    //region StateFlows

    private val mutableState = MutableStateFlow(StoreTopState())
    /**
     * Read-only view of the state; every write goes through mutableState.update, which copies the
     * previous state and changes only the named fields.
     */
    val stateFlow: StateFlow<StoreTopState> = mutableState.asStateFlow()

    //endregion

    //region LiveDatas

    private val mutableEvents = MutableLiveData<SpecialEvent<StoreTopEffect>>()
    /**
     * Effects are set with value, so these handlers must run on the main thread; LiveData keeps
     * only the latest value.
     */
    val events: LiveData<SpecialEvent<StoreTopEffect>> = mutableEvents

    //endregion

    // region Load

    private fun refresh(loading: Boolean = false) {
        // Only refreshWithLoading passes true, so reload and clearState refetch with the status
        // set to Idle instead of Loading.
        val initialStatus =
            (if (loading) LoadStatus.Loading else LoadStatus.Idle)
        mutableState.update { it.copy(status = initialStatus) }
        viewModelScope.launch {
            // The config is requested only after the index succeeds. When getOrNull gives null,
            // the default StoreConfig() is used, so a successful index still ends as Loaded with
            // error cleared.
            val result = getStoreIndexUseCase()
            // A result that is neither Success nor Failure makes no state update, and status stays
            // at initialStatus.
            if (result is ApiResult.Success) {
                val configRes = getStoreConfigForABTestUseCase()
                val config = configRes.getOrNull() ?: StoreConfig()
                mutableState.update {
                    it.copy(
                        status = LoadStatus.Loaded,
                        store = result.value,
                        config = config,
                        error = null
                    )
                }
            } else if (result is ApiResult.Failure) {
                // Failure sets only status and error, so a failed reload keeps the previously
                // loaded store and config in state.
                mutableState.update {
                    it.copy(
                        status = LoadStatus.Loaded,
                        error = result.error
                    )
                }
            }
        }
    }

    // endregion

    // region Overlay

    fun hideOverlay() {
        // The overlay field is nullable; hiding stores null rather than false.
        mutableState.update { it.copy(overlay = null) }
    }

    fun showOverlay() {
        mutableState.update { it.copy(overlay = true) }
    }

    // endregion

    // region Callbacks

    private fun trackTagEvent(tag: StoreTag, itemId: Int, rowId: Int) {
        // Only onItemClicked calls this. Its parameters are ordered itemId then rowId, but each
        // AnalyticsEvent takes rowId first, so the order flips here. Tags not listed send nothing.
        when (tag) {
            StoreTag.UPDATED -> tracker2.track(AnalyticsEvent.UpdatedTag(rowId, itemId))
            StoreTag.PARK_LIMITED -> tracker2.track(
                AnalyticsEvent.ParkLimitedTag(
                    rowId,
                    itemId
                )
            )
            StoreTag.RANKING -> tracker2.track(AnalyticsEvent.RankingTag(rowId, itemId))
            StoreTag.MAGAZINE -> tracker2.track(AnalyticsEvent.MagazineTag(rowId, itemId))
            StoreTag.TIME_SALE -> tracker2.track(AnalyticsEvent.TimeSaleTag(rowId, itemId))
            StoreTag.FREE_VOLUME -> tracker2.track(AnalyticsEvent.FreeVolumeTag(rowId, itemId))
            StoreTag.UN_PURCHASED_UPDATED -> tracker2.track(
                AnalyticsEvent.UnPurchasedUpdatedTag(
                    rowId,
                    itemId
                )
            )
            StoreTag.RECOMMEND -> tracker2.track(AnalyticsEvent.RecommendTag(rowId, itemId))
            else -> Unit
        }
    }


    fun onEvent(event: Event, rowId: Int) {
        // Every event tap is tracked before dispatch. UPDATE_DAY and READ_HISTORY call delegate
        // members, and every other type becomes an EventDetail effect.
        tracker2.track(AnalyticsEvent.EventTap(rowId, event.id))
        when (event.eventType) {
            EventType.UPDATE_DAY -> updateDay(event.updateDay)
            EventType.READ_HISTORY -> navigateTo(HistoryTarget.HISTORY)
            else -> mutableEvents.value = SpecialEvent(StoreTopEffect.EventDetail(event))
        }
    }

    fun clearState() {
        // The error is cleared first, then refresh() reloads without the Loading status.
        mutableState.update { it.copy(error = null) }
        refresh()
    }

    /**
     * タグに紐づくメインセクションアイテム一覧へ遷移する
     */
    fun onStoreTagClicked(tag: StoreTag) {
        // Tag-header taps have no row or item, so tracking passes -1 for both ids. RECOMMEND and
        // any unlisted tag do nothing.
        when (tag) {
            StoreTag.UPDATED -> {
                // タグ自体の識別ID(TagId)が未指定のアイテムをタップしたタグアナリティクス送信
                tracker2.track(AnalyticsEvent.UpdatedTag(-1, -1))
                mutableEvents.value = SpecialEvent(StoreTopEffect.UpdatedTab)
            }
            StoreTag.PARK_LIMITED -> {
                // This needs the loaded store's id. Before a successful load, store is null and
                // the tap is dropped without tracking or an effect.
                val store = mutableState.value.store ?: return
                tracker2.track(
                    AnalyticsEvent.ParkLimitedTag(
                        -1,
                        -1
                    )
                )
                mutableEvents.value = SpecialEvent(StoreTopEffect.ParkLimitedTab(store.id))
            }
            StoreTag.RANKING -> {
                mutableState.value.store
                tracker2.track(
                    AnalyticsEvent.RankingTag(
                        -1,
                        -1
                    )
                )
                mutableEvents.value = SpecialEvent(StoreTopEffect.RankingTab)
            }
            StoreTag.MAGAZINE -> {
                tracker2.track(
                    AnalyticsEvent.MagazineTag(
                        -1,
                        -1
                    )
                )
                // Unlike the other tabs, the magazine effect carries the tapped tag itself.
                mutableEvents.value = SpecialEvent(StoreTopEffect.MagazineTab(tag))
            }
            StoreTag.TIME_SALE -> {
                tracker2.track(
                    AnalyticsEvent.TimeSaleTag(
                        -1,
                        -1
                    )
                )
                mutableEvents.value = SpecialEvent(StoreTopEffect.TimeSaleTab)
            }
            StoreTag.FREE_VOLUME -> {
                tracker2.track(
                    AnalyticsEvent.FreeVolumeTag(
                        -1,
                        -1
                    )
                )
                mutableEvents.value = SpecialEvent(StoreTopEffect.FreeVolumeTab)
            }
            StoreTag.UN_PURCHASED_UPDATED -> {
                tracker2.track(
                    AnalyticsEvent.UnPurchasedUpdatedTag(
                        -1,
                        -1
                    )
                )
                mutableEvents.value = SpecialEvent(StoreTopEffect.UnPurchasedUpdatedTab)
            }
            else -> Unit
        }
    }

    fun onEmptyStateAction() {
        // The empty-state action is tracked, then forwarded as an effect for the screen to handle.
        tracker2.track(AnalyticsEvent.EmptyAction)
        mutableEvents.value = SpecialEvent(StoreTopEffect.EmptyAction)
    }

    fun onSubscriptionClicked() {
        // No analytics are sent for this tap.
        mutableEvents.value = SpecialEvent(StoreTopEffect.SubscriptionList)
    }

    fun onItemClicked(objectId: Int, tag: StoreTag, rowId: Int) {
        // Tracking runs for every tag before routing. For example, onItemClicked(42, RANKING, 3)
        // tracks RankingTag(3, 42) and then posts ItemDetail(42). The tag decides whether objectId
        // goes to ItemDetail, ItemList or MagazineItem.
        trackTagEvent(tag, objectId, rowId)
        when (tag) {
            StoreTag.UPDATED, StoreTag.RANKING ->
                mutableEvents.value = SpecialEvent(StoreTopEffect.ItemDetail(objectId))
            StoreTag.PARK_LIMITED, StoreTag.TIME_SALE, StoreTag.FREE_VOLUME, StoreTag.UN_PURCHASED_UPDATED, StoreTag.RECOMMEND ->
                mutableEvents.value = SpecialEvent(StoreTopEffect.ItemList(objectId))
            StoreTag.MAGAZINE ->
                mutableEvents.value = SpecialEvent(StoreTopEffect.MagazineItem(objectId))
            else -> Unit
        }
    }

    // endregion

    fun reload() {
        // This differs from refreshWithLoading only in the status set before fetching.
        refresh()
    }

    fun trackScreen() {
        // The screen view is tracked only when the caller invokes this; loading never triggers it.
        tracker2.trackScreen(ScreenEvent.ScreenView)
    }

    fun refreshWithLoading() {
        refresh(true)
    }
}
