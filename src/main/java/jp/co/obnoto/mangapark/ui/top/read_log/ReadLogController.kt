/*
 * Turns a list of read-history titles into Epoxy rows: one placeholder row for an empty list,
 * otherwise one row per title whose click goes to ReadLogViewModel.openTitle.
 */
package jp.co.obnoto.mangapark.ui.top.read_log

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.TitleIndex
import listitem.ReadLogEmptyModel_
import listitem.ReadLogTitleModel_
import tracing.Trace

class ReadLogController(
    private val viewModel: ReadLogViewModel,
) : TypedEpoxyController<List<TitleIndex>>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // A null list builds no models at all, unlike an empty one.
        val items = data ?: return

        if (items.isEmpty()) {
            ReadLogEmptyModel_()
                .id("readLogEmpty")
                .addTo(this)
            return
        }

        items.forEach {
            ReadLogTitleModel_()
                .id("readLog_${it.id}")
                .title(it.name)
                .thumbnailUrl(it.thumbnailUrl)
                .onClick { view ->
                    Trace.record(arrayOf<Any?>(this, it, view))
                    viewModel.openTitle(it.genre, it.id)
                }
                .addTo(this)
        }
    }
}
