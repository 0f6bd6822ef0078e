package jp.co.obnoto.mangapark.ui.top.store

import jp.co.obnoto.mangapark.data.model.Event
import storetag.StoreTag

/** What a tap on the store tab opens; StoreFragmentHolder turns each into navigation. */
sealed class StoreTopEffect {
    /** A banner: its title, web page or reward (util.ActionRouter). */
    data class EventDetail(val event: Event) : StoreTopEffect()
    object UpdatedTab : StoreTopEffect()
    data class ParkLimitedTab(val storeId: Int) : StoreTopEffect()
    object RankingTab : StoreTopEffect()
    data class MagazineTab(val tag: StoreTag) : StoreTopEffect()
    object TimeSaleTab : StoreTopEffect()
    object FreeVolumeTab : StoreTopEffect()
    object UnPurchasedUpdatedTab : StoreTopEffect()
    object EmptyAction : StoreTopEffect()
    /** A volume (new volumes, ranking). */
    data class ItemDetail(val volumeId: Int) : StoreTopEffect()
    /** A title (park-limited, time-sale, free, recommended). */
    data class ItemList(val titleId: Int) : StoreTopEffect()
    /** A magazine issue. */
    data class MagazineItem(val issueId: Int) : StoreTopEffect()
    object SubscriptionList : StoreTopEffect()
}
