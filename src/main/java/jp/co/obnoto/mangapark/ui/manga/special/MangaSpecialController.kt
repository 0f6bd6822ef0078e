/*
 * Builds the list for a manga special page: an optional description header, then one item per
 * entry in state.items(), all styled with the state's theme. Tapping an item opens that title by
 * type and id. The item button adds or removes a favorite using the item's isFavorite flag and the
 * controller's specialId. The icon is chosen from the same flag, so it changes only when a rebuilt
 * state carries the new flag.
 */
package jp.co.obnoto.mangapark.ui.manga.special

import com.airbnb.epoxy.TypedEpoxyController
import entity.MangaSpecialState
import model.ItemSpacing
import special.MangaSpecialDescriptionModel
import special.MangaSpecialItemModel
import util.dpToPx

class MangaSpecialController(
    private val viewModel: MangaSpecialViewModel,
    private val specialId: Int
) : TypedEpoxyController<MangaSpecialState>() {
    override fun buildModels(data: MangaSpecialState?) {
        val state = data ?: return
        // A blank or whitespace-only description skips the header completely.
        if (!state.description().isBlank()) {
            MangaSpecialDescriptionModel().run {
                id("mangaSpecialDescription")
                setText(state.description())
                setTheme(state.theme())
                addTo(this@MangaSpecialController)
            }
        }
        state.items().forEach { special ->
            MangaSpecialItemModel().run {
                // Model ids are keyed on titleId, so one title listed twice in items would give
                // duplicate ids.
                id("mangaSpecial: ${special.title().titleId()}")
                setSpecial(special)
                setTheme(state.theme())
                // The spacing pairs the theme's item margin with a fixed 6 dp, converted to pixels
                // by dpToPx.
                setSpacing(
                    ItemSpacing(
                        state.theme().itemMargin(),
                        6.dpToPx()
                    )
                )
                onClick { viewModel.openTitleGenre(special.title().titleType(), special.title().titleId()) }
                onButtonClick {
                    // The flag is read from the special captured at build time, so a tap acts on
                    // the last built state.
                    if (special.title().isFavorite()) {
                        viewModel.removeFavorite(special.title().titleId(), specialId)
                    } else {
                        viewModel.addFavorite(special.title().titleId(), specialId)
                    }
                }
                // The icon id comes from the same flag as the button's action, so the icon matches
                // what a tap will do.
                setIcon(
                    if (special.title().isFavorite()) {
                        2131231143
                    } else {
                        2131231142
                    }
                )
                addTo(this@MangaSpecialController)
            }
        }
    }
}
