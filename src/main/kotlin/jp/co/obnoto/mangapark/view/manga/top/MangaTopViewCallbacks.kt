package jp.co.obnoto.mangapark.view.manga.top

import android.app.Activity
import jp.co.obnoto.mangapark.data.model.Event

/** Taps on the manga top page that its host handles. */
interface MangaTopViewCallbacks {
    /** A banner or event was tapped. */
    fun onEventSelected(event: Event, activity: Activity)

    /** The coin-purchase entry was tapped. */
    fun onCoinPurchaseRequested()
}
