/*
 * Builds the Epoxy rows of the issue list from one IssueListResponse: an optional header, then a
 * chapter row followed by a divider for each chapter, all coloured from the response's colour
 * scheme. Every tap on a row goes to a small nested listener that keeps the chapter and the
 * controller and forwards the tap to a method of the IssueListViewModel. A null response builds no
 * models.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.list

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.ChapterEpoxyModel_
import jp.co.obnoto.mangapark.DividerEpoxyModel_
import jp.co.obnoto.mangapark.HeaderEpoxyModel_
import jp.co.obnoto.mangapark.core.extension.asColorInt
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.response.issue.IssueListResponse
import jp.co.obnoto.mangapark.util.ColorUtil

/**
 * 雑誌号一覧画面のEpoxyController
 *
 * @param viewModel 雑誌号一覧画面に紐付くIssueListViewModel
 */
class IssueListController(private val viewModel: IssueListViewModel)
    : TypedEpoxyController<IssueListResponse>() {

    /**
     * モデルを構築する
     *
     * @param response 雑誌号一覧画面の表示に必要な取得情報
     */
    override fun buildModels(response: IssueListResponse?) {
        // When the response is null, buildModels adds nothing and the list is empty.
        response?.also { response ->
            val color = ColorUtil.createDrawable(
                0,
                8F,
                response.colorScheme.mainColor.asColorInt(),
                response.colorScheme.mainColor.asColorInt()
            )

            val callDrawable = ColorUtil.createDrawable(
                0,
                8F,
                response.colorScheme.subColor.asColorInt(),
                response.colorScheme.mainColor.asColorInt()
            )

            val headerColor = response.colorScheme.mainColor
            // Applies the hex alpha "CC", which is 204/255, about 80 percent, to the main colour
            // given as a string.
            val headerColorAlpha = ColorUtil.ColorAlphaResolver.applyAlpha(headerColor, ALPHA_80_PERCENT)
            val headerDrawable = ColorDrawable(headerColorAlpha)

            //ヘッダー
            if (response.message.isNotBlank()) {
                HeaderEpoxyModel_()
                    .id("headerMessage")
                    .background(headerDrawable)
                    .message(response.message)
                    .addTo(this)
            }

            response.chapters.forEach { issue ->
                ChapterEpoxyModel_()
                    .id("volumeIssueList_" + issue.id + "_" + issue.isLocked)
                    .chapter(issue)
                    .textColor(response.colorScheme.textColor.asColorInt())
                    .backgroundColor(response.colorScheme.mainColor.asColorInt())
                    .priceBackground(ColorDrawable(response.colorScheme.subColor.asColorInt()))
                    .timeBackground(callDrawable)
                    .thumbStart(color)
                    .isBought(issue.isBoughtWithCoin)
                    .onDetailClick(
                        ChapterDetailClickListener(
                            issue,
                            this,
                            response,
                            color,
                            callDrawable
                        )
                    )
                    .onPreviewClick(
                        ChapterReadClickListener(
                            issue,
                            this,
                            response,
                            color,
                            callDrawable
                        )
                    )
                    .thumbEnd(ColorDrawable(response.colorScheme.mainColor.asColorInt()))
                    .onViewerClick(
                        ChapterDownloadClickListener(
                            issue,
                            this,
                            response,
                            color,
                            callDrawable
                        )
                    )
                    .onMenuClick(
                        ChapterShareClickListener(
                            issue,
                            this,
                            response,
                            color,
                            callDrawable
                        )
                    )
                    .addTo(this)

                // 各雑誌号の後に区切り線を追加する
                DividerEpoxyModel_()
                    .id(modelCountBuiltSoFar)
                    .background(ColorDrawable(response.colorScheme.mainColor.asColorInt()))
                    .addTo(this)
            }
        }
    }

    companion object {
        /**
         * A hexadecimal alpha string, not a number.
         */
        private const val ALPHA_80_PERCENT = "CC"
    }

    /**
     * 雑誌号詳細画面へ遷移するためのClickListener
     */
    private class ChapterDetailClickListener(
        private val issue: Chapter,
        private val listener: IssueListController,
        response: IssueListResponse,
        color: Drawable,
        callDrawable: Drawable
    ) : View.OnClickListener {
        /**
         * The row's detail tap opens the issue's page.
         */
        override fun onClick(v: View) {
            // As nested classes, the listeners may read the controller's private viewModel.
            listener.viewModel.openIssueDetail(issue.id)
        }
    }

    /**
     * 読むボタン押下のClickListener
     */
    private class ChapterReadClickListener(
        private val issue: Chapter,
        private val listener: IssueListController,
        response: IssueListResponse,
        color: Drawable,
        callDrawable: Drawable
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Bound to onPreviewClick and forwards the whole chapter to openChapterPurchase.
            listener.viewModel.openChapterPurchase(issue)
        }
    }

    /**
     * ダウンロード  押下のClickListener
     */
    private class ChapterDownloadClickListener(
        private val issue: Chapter,
        private val listener: IssueListController,
        response: IssueListResponse,
        color: Drawable,
        callDrawable: Drawable
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Bound to onViewerClick and forwards the chapter to openChapter.
            listener.viewModel.openChapter(issue)
        }
    }

    /**
     * シェアボタン押下のClickListener
     */
    private class ChapterShareClickListener(
        private val issue: Chapter,
        private val listener: IssueListController,
        response: IssueListResponse,
        color: Drawable,
        callDrawable: Drawable
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Bound to onMenuClick and forwards the chapter to openChapterPreview.
            listener.viewModel.openChapterPreview(issue)
        }
    }
}
