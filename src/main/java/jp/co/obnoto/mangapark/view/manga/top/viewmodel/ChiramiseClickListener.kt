/*
 * Forwards a click on one Chiramise carousel item to its controller's onImageClick, passing MANGA
 * and the item's titleId. The click is reported to the Karte AutoTrackHook first.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.data.model.ChiramiseData.ChiramiseItem
import jp.co.obnoto.mangapark.data.model.TitleGenre

internal class ChiramiseClickListener : View.OnClickListener {

    private val item: ChiramiseItem
    private val controller: ChiramiseViewModel.ChiramiseController

    constructor(item: ChiramiseItem, controller: ChiramiseViewModel.ChiramiseController) {
        this.item = item
        this.controller = controller
    }

    override fun onClick(view: View?) {
        // The string names the listener method being hooked, and the array carries the clicked
        // view.
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
        // Nothing happens when the controller was built without onImageClick.
        controller.onImageClick?.invoke(TitleGenre.MANGA, item.titleId)
    }
}
