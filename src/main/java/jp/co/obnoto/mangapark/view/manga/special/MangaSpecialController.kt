/*
 * Builds the Epoxy models for a special from MangaSpecialItem: an optional description header,
 * then one item model per entry. Each entry is styled with the special's color and wired to the
 * presenter to open a title or toggle its favorite.
 */
package jp.co.obnoto.mangapark.view.manga.special

import com.airbnb.epoxy.TypedEpoxyController

import jp.co.obnoto.mangapark.MangaSpecialDescriptionModel_
import jp.co.obnoto.mangapark.MangaSpecialItemModel_
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.SpecialItemStyle
import jp.co.obnoto.mangapark.data.model.view.MangaSpecialItem
import jp.co.obnoto.mangapark.ext.ModelMappers.ColorMapper
import jp.co.obnoto.mangapark.ext.ModelMappers.DimenConverter

class MangaSpecialController(
    private val presenter: MangaSpecialPresenter2
) : TypedEpoxyController<MangaSpecialItem>() {

    override fun buildModels(data: MangaSpecialItem?) {
        data?.apply {
            // A blank or whitespace-only description adds no header, so the list starts with the
            // first item.
            if (description.isNotBlank()) {
                MangaSpecialDescriptionModel_()
                        .id("mangaSpecialDescription")
                        .description(description)
                        .info(info)
                        .addTo(this@MangaSpecialController)
            }
            // The style depends only on info.colorCode and DimenConverter.toPixels(6), so every
            // item gets the same values even though it is rebuilt on each pass.
            items.forEach { item ->
                val style = SpecialItemStyle(
                        ColorMapper.toColor(info.colorCode),
                        DimenConverter.toPixels(6)
                )
                // Ids come from the title index id. The favorite icon is taken from isBookmarking
                // at build time, so after toggleFavorite it changes only when new data reaches
                // setData, for example through the activity's updateSpecialItem.
                MangaSpecialItemModel_()
                        .id("mangaSpecial: ${item.titleIndex.id}")
                        .item(item)
                        .info(info)
                        .style(style)
                        .onTitleClick { _ -> presenter.openTitleDetail(item.titleIndex.genre, item.titleIndex.id) }
                        .onFavoriteClick { _ -> presenter.toggleFavorite(item.titleIndex) }
                        .iconRes(if (item.titleIndex.isBookmarking) {
                            R.drawable.feature_list_icon_fav_on
                        } else {
                            R.drawable.feature_list_icon_fav_off
                        })
                        .addTo(this@MangaSpecialController)
            }
        }
    }
}
