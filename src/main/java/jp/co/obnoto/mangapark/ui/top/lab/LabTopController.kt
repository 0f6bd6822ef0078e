/*
 * Builds the lab top screen from one index response as a fixed sequence of Epoxy models. The
 * sequence is a banner carousel, a pickup header with a two-title row, a ranking header with one
 * ranked row per entry, and a header and two-title row per category. Spacers separate these
 * sections. Taps go to LabTopViewModel calls that take a url, a title id or a series id. Nothing
 * is built while the response is null.
 */
package jp.co.obnoto.mangapark.ui.top.lab

import android.content.Context
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.HeaderModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.TitleRankingModel
import jp.co.obnoto.mangapark.TitleRowModel
import jp.co.obnoto.mangapark.data.model.response.lab.LabIndexResponse
import jp.co.obnoto.mangapark.ui.top.lab.banner.LabBannerCarouselModel

class LabTopController(
    private val context: Context,
    private val viewModel: LabTopViewModel
) : TypedEpoxyController<LabIndexResponse>() {
    override fun buildModels(data: LabIndexResponse?) {
        // Adds a spacer whose id is the number of models built so far. Every addTo raises that
        // count, so each spacer gets a distinct id. For example, the two calls in a row after the
        // ranking get n and n+1.
        fun space(height: Int = 8, bottomPadding: Int = 0) {
            SpaceModel()
                .id(modelCountBuiltSoFar)
                .height(height)
                .paddingBottom(bottomPadding)
                .addTo(this@LabTopController)
        }

        data?.let {
            LabBannerCarouselModel(it.banners)
                .id("bannerCarouselView")
                .onBannerSelected { item ->
                    viewModel.openUrl(item.url)
                }
                .addTo(this)
            space()

            HeaderModel()
                .id("pickedUpTitles_header")
                .title(context.getString(R.string.pickup_titles))
                .icon(R.drawable.top_title_icon_today)
                .onClick {
                    viewModel.openSearch()
                }
                .addTo(this)

            TitleRowModel()
                .id("pickup_titles")
                .firstTitle(data.pickup.first?.titleIndex)
                .secondTitle(data.pickup.second?.titleIndex)
                .onFirstTitleClick {
                    // Either pickup title may be null. The row then gets null for that slot, and
                    // its click does nothing.
                    data.pickup.first?.titleIndex?.id?.let { id -> viewModel.openTitle(id) }
                }
                .onSecondTitleClick {
                    data.pickup.second?.titleIndex?.id?.let { id -> viewModel.openTitle(id) }
                }
                .addTo(this)
            space()

            HeaderModel()
                .id("ranking_header")
                .title(context.getString(R.string.ranking_title))
                .icon(R.drawable.top_title_icon_ranking)
                .onClick {
                    viewModel.openNotifications()
                }
                .addTo(this)

            // Ids come from the position, not the title, so position i keeps the same id when the
            // ranking order changes.
            data.ranking.forEachIndexed { i, labTitleIndex ->
                TitleRankingModel()
                    .id("labTitleIndex", i.toLong())
                    .item(labTitleIndex)
                    .rankIcon(
                        when (i) {
                            // Only the first three positions get a rank icon. Index 3, the fourth
                            // entry, and all later ones get null.
                            0 -> R.drawable.top_rank_icon1
                            1 -> R.drawable.top_rank_icon2
                            2 -> R.drawable.top_rank_icon3
                            else -> null
                        }
                    )
                    .onClick {
                        viewModel.openTitle(labTitleIndex.titleIndex.id)
                    }
                    .addTo(this)
            }
            space()
            space()

            // Each category's header and row share index i but use different id prefixes, so their
            // ids stay distinct.
            data.categories.forEachIndexed { i, item ->
                HeaderModel()
                    .id("category_header", i.toLong())
                    .title(item.title)
                    .onClick {
                        viewModel.openLabSeries(item.id)
                    }
                    .addTo(this)

                TitleRowModel()
                    .id("category_titles", i.toLong())
                    .firstTitle(item.titles.first?.titleIndex)
                    .secondTitle(item.titles.second?.titleIndex)
                    .onFirstTitleClick {
                        // Null-safe like the pickup row: a missing title in a category just makes
                        // that click do nothing.
                        item.titles.first?.titleIndex?.id?.let { id -> viewModel.openTitle(id) }
                    }
                    .onSecondTitleClick {
                        item.titles.second?.titleIndex?.id?.let { id -> viewModel.openTitle(id) }
                    }
                    .addTo(this)
                space()
            }

            // A taller spacer of height 72 with the default zero bottom padding ends the list
            // after the last category.
            space(72)
        }
    }
}
