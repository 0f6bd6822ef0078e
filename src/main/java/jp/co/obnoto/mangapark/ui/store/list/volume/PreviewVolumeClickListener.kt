/*
 * Click handler for a volume row's preview action: it reports the click to the auto-track hook,
 * then passes the row's chapter to the view model's previewVolume.
 */
package jp.co.obnoto.mangapark.ui.store.list.volume

import android.view.View

import io.karte.android.tracker.autotrack.internal.AutoTrackHook

import jp.co.obnoto.mangapark.data.model.Chapter

internal class PreviewVolumeClickListener(
    private val chapter: Chapter,
    private val controller: StoreVolumeListController
) : View.OnClickListener {

    override fun onClick(view: View) {
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
        controller.viewModelVolume.previewVolume(chapter)
    }

}
