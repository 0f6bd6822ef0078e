/*
 * Forwards a click on one grid title to its controller's onImageClick with the title's genre and
 * id. The click is reported to the Karte AutoTrackHook first.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.data.model.TitleIndex

internal class GridListClickListener : View.OnClickListener {

    private val index: TitleIndex
    private val controller: GridListViewModel.GridListController

    constructor(index: TitleIndex, controller: GridListViewModel.GridListController) {
        this.index = index
        this.controller = controller
    }

    override fun onClick(view: View?) {
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
        // This onImageClick is non-null, unlike the Chiramise one, so it is always called.
        controller.onImageClick(index.genre, index.id)
    }
}
