/*
 * Builds the search top list from the tag list: a null list yields no models, otherwise one
 * category model and one tag model carrying all tags, with their clicks forwarded to
 * SearchTopViewModel as title and tag selections.
 */
package jp.co.obnoto.mangapark.ui.search.top

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.SearchTag
import jp.co.obnoto.mangapark.ui.search.top.view.SearchTagModel
import jp.co.obnoto.mangapark.ui.search.top.view.SearchTopCategoryModel
import timber.log.Timber

class SearchTopController(
    private val viewModel: SearchTopViewModel
) : TypedEpoxyController<List<SearchTag>?>() {

    override fun buildModels(list: List<SearchTag>?) {
        list?.let {
            Timber.d("check_build_models1:" + it.size)

            // Fixed ids work because each model is added at most once per build.
            SearchTopCategoryModel()
                .id("searchTopCategoryModelView")
                .onClick {
                    viewModel.onTitleSelected(it)
                }
                .addTo(this)

            SearchTagModel(it)
                .id("searchTagView")
                .onTagClick { genre, tagId ->
                    viewModel.onTagSelected(genre, tagId)
                }
                .addTo(this)
        }
    }
}
