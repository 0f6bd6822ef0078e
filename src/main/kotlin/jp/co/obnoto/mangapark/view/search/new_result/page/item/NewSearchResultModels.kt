/*
 * Search-result rows that differ only in the kinds of title they serve and whether a placeholder
 * is passed. At construction, each registers a click that hands the presenter the tapped id
 * together with the title's genre.
 */
package jp.co.obnoto.mangapark.view.search.new_result.page.item

import android.graphics.drawable.Drawable
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.search.new_result.page.NewSearchResultPagePresenterContract
import jp.co.obnoto.mangapark.view.search.result.page.epoxy.TitleIndexModel

/** A manga title of a keyword or same-author search; a tap opens it by its genre. */
class NewSearchResultRentalModel(title: TitleIndex, presenter: NewSearchResultPagePresenterContract) :
    TitleIndexModel(title) {
    /**
     * it is the id that TitleIndexModel passes on a tap.
     */
    init { onClick { presenter.onTitleClicked(it, title.genre) } }
}

/** A comic or magazine title of a keyword or same-author search. */
class NewSearchResultComicModel(title: TitleIndex, presenter: NewSearchResultPagePresenterContract) :
    TitleIndexModel(title) {
    init { onClick { presenter.onTitleClicked(it, title.genre) } }
}

/** A lab title of a keyword or same-author search, with the lab placeholder until its image loads. */
class NewSearchResultLabModel(title: TitleIndex, presenter: NewSearchResultPagePresenterContract, placeholder: Drawable) :
    TitleIndexModel(title, placeholder) {
    init { onClick { presenter.onTitleClicked(it, title.genre) } }
}
