/*
 * Turns a list of titles and an optional position into Epoxy models. Each title becomes one
 * TitleItemModel whose clicks go to the view model. The titles are followed by a full-span banner
 * with a more button and a spacer of height 30.
 */
package jp.co.obnoto.mangapark.ui.top.mypage

import com.airbnb.epoxy.Typed2EpoxyController
import logging.Logger
import jp.co.obnoto.mangapark.ui.common.VerticalSpaceModel_
import jp.co.obnoto.mangapark.data.model.TitleIndex

/**
 * インスタンス生成時にViewModelを引数にします.
 */
class PurchasedTitleController(private val viewModel: PurchasedTitleViewModel) :
    Typed2EpoxyController<List<TitleIndex>?, Int?>() {
    override fun buildModels(
        titles: List<TitleIndex>?,
        position: Int?
    ) {
        // An empty or null list returns before anything is added, so the banner and spacer are
        // left out too.
        if (titles.isNullOrEmpty()) return
        // Ids are built from the index, so an id belongs to a slot in the list, not to a title.
        titles.forEachIndexed { index, title ->
            TitleItemModel_()
                .id("purchasedPage_${index}")
                .apply {
                    Logger.log("check_url:${title.url}")
                    titleIndex(title)
                }
                .onClick { _ ->
                    viewModel.onTitleClicked(title.id, title.title, title.genre)
                }
                .addTo(this)
        }
        // The banner always spans 3 columns. The position argument is forwarded as is and may be
        // null.
        BannerModel_()
            .id("bookshelfBanner")
            .showMoreButton(true)
            .position(position)
            .onMoreClick { _ ->
                viewModel.onMoreClicked()
            }
            .spanSizeOverride { _, _, _ -> 3 }
            .addTo(this)
        VerticalSpaceModel_()
            .id("verticalSpace")
            .height(30)
            .addTo(this)

    }
}
