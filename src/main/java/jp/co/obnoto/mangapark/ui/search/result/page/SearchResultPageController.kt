/*
 * Turns a list of TitleIndex items into Epoxy rows, one per item, and picks the row type and click
 * action from the SearchGenre given to the constructor. Each row's click records the controller,
 * the item and the view with Trace, then asks the SearchResultViewModelDelegate to open the
 * title's genre. Only the fallback branch also reports the click through onRentalClick, together
 * with the optional searchMode.
 */
package jp.co.obnoto.mangapark.ui.search.result.page

import android.view.View
import tracing.Trace
import com.airbnb.epoxy.TypedEpoxyController
import qg.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.data.model.SearchGenre
import jp.co.obnoto.mangapark.data.model.SearchMode
import jp.co.obnoto.mangapark.data.model.TitleIndex

/**
 * searchGenre is fixed for each instance, so every row built by one controller uses the same model
 * type.
 */
class SearchResultPageController(
    private val viewModel: SearchResultViewModelDelegate,
    private val searchGenre: SearchGenre,
    private val searchMode: SearchMode? = null
) : TypedEpoxyController<List<TitleIndex>>() {

    override fun buildModels(data: List<TitleIndex>?) {
        // Null data builds no rows, and an empty list also yields none.
        data ?: return

        data.forEach { titleIndex ->
            when (searchGenre) {
                SearchGenre.MANGA -> {
                    RentalMangaModel().apply {
                        // Epoxy matches rows across rebuilds by id, so ids must be unique within
                        // one build. For example, data holding ids 5 and 9 under MANGA gives
                        // newSearchResultPageRental_5 and newSearchResultPageRental_9, and a
                        // repeated titleIndex.id would clash. The three rental branches can share
                        // this prefix because one controller takes only one branch.
                        id("newSearchResultPageRental_${titleIndex.id}")
                        titleIndex(titleIndex)
                        onClick(
                            View.OnClickListener { view ->
                                Trace.record(arrayOf<Any?>(this@SearchResultPageController, titleIndex, view))
                                viewModel.openGenre(
                                    titleIndex.genre,
                                    titleIndex.id
                                )
                            }
                        )
                    }.addTo(this@SearchResultPageController)
                }
                SearchGenre.COMIC -> {
                    RentalComicModel().apply {
                        id("newSearchResultPageRental_${titleIndex.id}")
                        titleIndex(titleIndex)
                        onClick(
                            View.OnClickListener { view ->
                                Trace.record(arrayOf<Any?>(this@SearchResultPageController, titleIndex, view))
                                // Unlike the MANGA and LAB rows, comic rows call openGenreList
                                // instead of openGenre.
                                viewModel.openGenreList(
                                    titleIndex.genre,
                                    titleIndex.id
                                )
                            }
                        )
                    }.addTo(this@SearchResultPageController)
                }
                SearchGenre.LAB -> {
                    RentalLabModel().apply {
                        id("newSearchResultPageRental_${titleIndex.id}")
                        titleIndex(titleIndex)
                        onClick(
                            View.OnClickListener { view ->
                                Trace.record(arrayOf<Any?>(this@SearchResultPageController, titleIndex, view))
                                viewModel.openGenre(
                                    titleIndex.genre,
                                    titleIndex.id
                                )
                            }
                        )
                    }.addTo(this@SearchResultPageController)
                }
                else -> {
                    // Covers every SearchGenre other than MANGA, COMIC and LAB, and uses its own
                    // id prefix.
                    SearchResultPageModel().apply {
                        id("searchResultPage_${titleIndex.id}")
                        titleIndex(titleIndex)
                        onClick(
                            View.OnClickListener { view ->
                                Trace.record(arrayOf<Any?>(this@SearchResultPageController, titleIndex, view))
                                // Runs before openGenre, so the click is reported ahead of
                                // navigation; searchMode stays null unless the constructor was
                                // given one.
                                viewModel.onRentalClick(titleIndex, searchMode)
                                viewModel.openGenre(
                                    titleIndex.genre,
                                    titleIndex.id
                                )
                            }
                        )
                    }.addTo(this@SearchResultPageController)
                }
            }
        }
    }
}
