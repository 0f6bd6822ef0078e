/*
 * Builds one volume row per chapter in the response and wires four click listeners to each row.
 * Each listener calls back into the held view model with that row's chapter. A null response adds
 * no rows.
 */
package jp.co.obnoto.mangapark.ui.store.list.volume

import com.airbnb.epoxy.TypedEpoxyController

import jp.co.obnoto.mangapark.VolumeItemModel_
import jp.co.obnoto.mangapark.data.model.response.store.VolumeIndexResponse

class StoreVolumeListController(val viewModelVolume: StoreVolumeListViewModel) : TypedEpoxyController<VolumeIndexResponse>() {
    override fun buildModels(response: VolumeIndexResponse?) {
        response?.let { list ->
            list.chapters.forEach { chapter ->
                VolumeItemModel_()
                        .id("storeVolumeList_${chapter.id}_${chapter.accessState}")
                        .chapter(chapter)
                        .selectChapterClickListener(SelectChapterClickListener(chapter, this))
                        .volumeDetailClickListener(VolumeDetailClickListener(chapter, this))
                        .readVolumeClickListener(ReadVolumeClickListener(chapter, this))
                        .previewVolumeClickListener(PreviewVolumeClickListener(chapter, this))
                        .addTo(this)
            }
        }
    }
}
