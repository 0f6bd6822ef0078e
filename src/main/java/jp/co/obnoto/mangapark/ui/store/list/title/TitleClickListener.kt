/*
 * Click handler for a title row: it reports the click to the auto-track hook, then asks the
 * controller's view model to open that title's detail by its id.
 */
package jp.co.obnoto.mangapark.ui.store.list.title

import android.view.View

import io.karte.android.tracker.autotrack.internal.AutoTrackHook

import jp.co.obnoto.mangapark.data.model.TitleIndex

internal class TitleClickListener(
    private val index: TitleIndex,
    private val controller: StoreTitleListController
) : View.OnClickListener {

    override fun onClick(view: View) {
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
        controller.storeTitleViewModel.openTitleDetail(index.id)
    }

}
