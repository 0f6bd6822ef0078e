/*
 * Builds the Epoxy models for a history or favorites page from a list of TitleIndex entries. A
 * null list adds nothing, an empty list adds a single empty-state model whose image and text
 * depend on the operation mode, and otherwise each entry becomes a row. Taps on a row go to the
 * view model's genre handler, and long presses post a bookmark operation tagged with this
 * controller's mode.
 */
package jp.co.obnoto.mangapark.ui.history

import android.view.View
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.EmptyHistoryModel_
import jp.co.obnoto.mangapark.HistoryItemModel_
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.mode.OperationMode

class HistoryPageController(
    private val viewModel: HistoryPageViewModel,
    private val operationMode: OperationMode
) : TypedEpoxyController<List<TitleIndex>>() {
    /**
     * These widths are passed to imageWidth for the empty-state image: HISTORY uses 112 and every
     * other mode uses 56.
     */
    private val emptyBookmarkImageWidth = 56

    private val nonEmptyBookmarkImageWidth = 112

    override fun buildModels(data: List<TitleIndex>?) {
        if (data == null) {
            return
        }

        // An empty list shows a placeholder instead of rows, so the page is never blank.
        if (data.isEmpty()) {
            EmptyHistoryModel_()
                .id("emptyHistoryPage")
                .apply {
                    when (operationMode) {
                        OperationMode.HISTORY -> {
                            imageRes(R.drawable.mypage_icon_nobuy)
                            titleRes(R.string.favorite_history_no_history_data)
                            imageWidth(nonEmptyBookmarkImageWidth)
                        }
                        else -> {
                            imageRes(R.drawable.mypage_icon_nofav)
                            titleRes(R.string.favorite_history_no_favorite_data)
                            imageWidth(emptyBookmarkImageWidth)
                        }
                    }
                }
                .addTo(this)
        } else {
            // Row ids come from list position, so an entry that moves to another index gets a
            // different id.
            data.forEachIndexed { index, it ->
                HistoryItemModel_()
                    .id("historyPage_$index")
                    .titleIndex(it)
                    .onClickListener(View.OnClickListener { _ -> viewModel.onGenreSelected(it.genre, it.id) })
                    .onLongClickListener(View.OnLongClickListener { _ ->
                        viewModel.postBookmarkOperation(it.id, operationMode)
                        // Returning true consumes the long press, so it is not handled further.
                        true
                    })
                    .addTo(this)
            }
        }
    }
}
