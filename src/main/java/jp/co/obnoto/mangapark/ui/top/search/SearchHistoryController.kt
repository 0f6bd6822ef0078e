/*
 * Builds the search-history list: a header with a clear action, then either an empty placeholder
 * or one row per saved keyword. Each keyword row is wired to save or delete that keyword through
 * the search top view model.
 */
package jp.co.obnoto.mangapark.ui.top.search

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.view.search.top.TopPresenter as SearchTopViewModel
import listitem.SearchHistoryEmptyModel_
import listitem.SearchHistoryHeaderModel_
import listitem.SearchKeywordModel_
import tracing.Trace

class SearchHistoryController(
    private val viewModel: SearchTopViewModel
) : TypedEpoxyController<List<String>>() {

    override fun buildModels(data: List<String>?) {
        // Null data builds nothing, not even the header, while an empty list still gets the header
        // with empty set to true.
        data ?: return

        val empty = data.isEmpty()
        SearchHistoryHeaderModel_()
            .id("searchTopHistoryHeader")
            .empty(empty)
            .onClearClick { view ->
                Trace.record(arrayOf<Any?>(this, view))
                viewModel.requestClearHistory()
            }
            .addTo(this);

        if (empty) {
            SearchHistoryEmptyModel_()
                .id("searchTopEmptyHistory")
                .addTo(this);
        } else {
            // Ids use the list index, not the keyword, so deleting "a" from ["a", "b"] gives "b"
            // the id that "a" had.
            data.forEachIndexed { index, value ->
                SearchKeywordModel_()
                    .id("searchTopKeyword :$index")
                    .keyword(value)
                    .onClick { view ->
                        Trace.record(arrayOf<Any?>(this, value, view))
                        viewModel.saveSearchKeyword(value)
                    }
                    .onDeleteClick { view ->
                        Trace.record(arrayOf<Any?>(this, value, view))
                        viewModel.deleteSearchKeyword(value)
                    }
                    .addTo(this)
            }
        }
    }
}
