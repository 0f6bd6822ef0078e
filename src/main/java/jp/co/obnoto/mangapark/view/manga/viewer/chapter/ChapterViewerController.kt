/*
 * Turns a chapter's list of pages into Epoxy models and always adds one end page after the last
 * item. buildModels walks the list once and picks a builder by item type. Each builder adds its
 * model to this controller with an id made from the item's position or its own id. Taps and double
 * taps go straight to MangaViewerViewModel. Ad work shares one CompositeDisposable that is cleared
 * on detach. The end page controller is kept between builds so vote and bookmark updates can reach
 * it.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.chapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.TypedEpoxyController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.DeviceIdentifiers
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.common.MoPubNativeAdHelper
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.NativeAdPortraitBinder
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.EndPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.FullScreenAdModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.PortraitNewComicModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.LandscapeNewComicModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.HorizontalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.LandscapePageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.PortraitVerticalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.NativeAdLandscapeBinder
import timber.log.Timber

class ChapterViewerController(
    private val viewModel: MangaViewerViewModel,
    private val viewData: ViewerViewData.Manga,
    private val context: Context
) : TypedEpoxyController<List<ComicPageItem>>() {

    /**
     * Holds the ad subscriptions from buildEndPage and the native ad binders; clear() disposes
     * them but leaves the container open, so later builds can add new ones.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Null until the first buildModels call; until then increaseVoteCount and setBookmarked do
     * nothing.
     */
    private var endPageController: EndPageController? = null

    /**
     * イベントページを作成
     */
    private fun buildEventPage(event: ComicPageItem.EventPortraitPage, index: Int) {
        // All four click event types share the id prefix fullScreenAdView, which stays unique
        // because the list index is added, e.g. index 3 gives fullScreenAdView3.
        when (event.event.eventType) {
            EventType.NATIVEAD -> {
                buildAdPageView(event, index)
            }
            EventType.TITLE,
            EventType.WEBVIEW,
            EventType.CHAPTER,
            EventType.BROWSER -> {
                FullScreenAdModel(event).apply {
                    id("fullScreenAdView$index")
                    onClick { viewModel.onEventClick(it) }
                }.addTo(this)
            }
            // DISPLAY events get the same full-screen model but no click handler.
            EventType.DISPLAY -> {
                FullScreenAdModel(event).apply {
                    id("fullScreenAdView$index")
                }.addTo(this)
            }
            else -> buildPageView(event, index)
        }
    }

    /**
     * Reads the event type from the wrapped page and builds full-screen models from that inner
     * page; unmatched types pass the whole landscape item to buildPageView.
     */
    private fun buildLandscapeEventPage(event: ComicPageItem.EventLandscapePage, index: Int) {
        when (event.page.event.eventType) {
            EventType.NATIVEAD -> {
                buildLandscapeAdPageView(event, index)
            }
            EventType.TITLE,
            EventType.WEBVIEW,
            EventType.CHAPTER,
            EventType.BROWSER -> {
                FullScreenAdModel(event.page).apply {
                    id("fullScreenAdView$index")
                    onClick { viewModel.onEventClick(it) }
                }.addTo(this)
            }
            EventType.DISPLAY -> {
                FullScreenAdModel(event.page).apply {
                    id("fullScreenAdView$index")
                }.addTo(this)
            }
            else -> buildPageView(event, index)
        }
    }

    /**
     * ネイティブ広告のページを作成
     */
    private fun buildAdPageView(event: ComicPageItem.EventPortraitPage, index: Int) {
        // The binder gets this controller as owner and the shared disposable container, so
        // anything it registers there is cleared on detach.
        NativeAdPortraitBinder().also {
            it.bind(
                owner = this,
                context = context,
                compositeDisposable = compositeDisposable,
                item = event,
                index = index
            )
        }
    }

    private fun buildLandscapeAdPageView(event: ComicPageItem.EventLandscapePage, index: Int) {
        NativeAdLandscapeBinder().also {
            it.bind(
                owner = this,
                context = context,
                compositeDisposable = compositeDisposable,
                item = event,
                index = index
            )
        }
    }

    /**
     * ページ表示を作成
     */
    private fun buildPageView(item: ComicPageItem, index: Int) {
        // Only the three page types below produce a model; any other item, including an event
        // passed on by the event builders, adds nothing.
        when(item) {
            is ComicPageItem.HorizontalPage -> {
                HorizontalPageModel(item).apply {
                    id("portraitHorizontalPageView: $index")
                    onDoubleTapped { x, y -> viewModel.onPageDoubleTap(x, y) }
                }.addTo(this)
            }
            is ComicPageItem.PortraitVerticalPage -> {
                PortraitVerticalPageModel(item).apply {
                    id("portraitVerticalPageView: $index")
                    onDoubleTapped { x, y -> viewModel.onPageDoubleTap(x, y) }
                }.addTo(this)
            }
            is ComicPageItem.LandscapePage -> {
                LandscapePageModel(item).apply {
                    id("landscapePageView: $index")
                    onDoubleTapped { x, y -> viewModel.onPageDoubleTap(x, y) }
                }.addTo(this)
            }
            else -> Unit
        }
    }

    /**
     * 縦表示の新刊案内を作成
     */
    private fun buildPortraitNewComicPage(item: ComicPageItem.NewComicPage) {
        // Keyed by the item's own id, not the list index, so the id does not change if the item
        // moves.
        PortraitNewComicModel(item).apply {
            id("portraitNewComicView: ${item.id}")
            onClick { viewModel.openComic(it.titleId) }
        }.addTo(this)
    }

    private fun buildLandscapeNewComicPage(item: ComicPageItem.NewComicPage) {
        LandscapeNewComicModel(item).apply {
            id("landscapeNewComicView: ${item.id}")
            onClick { viewModel.openComic(it.titleId) }
        }.addTo(this)
    }

    /**
     * 終了ページを描画
     */
    private fun buildEndPage() {
        // endPageAdsView にいれる広告。毎回作る
        val moPubNativeAdHelper = MoPubNativeAdHelper(
            adUnit =  DeviceIdentifiers.AdUnit("YOUR_AD_UNIT_ID")
        )
        // retry(3) resubscribes up to three times after a failure, so a load can run four times
        // before ErrorLogger sees the error.
        moPubNativeAdHelper.load(context)
            .retry(3)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = ErrorLogger
            )
            .addTo(compositeDisposable)

        // Controllerは同じものを使う
        endPageController = endPageController ?: EndPageController(viewModel, viewData, moPubNativeAdHelper)
        // The fixed id means one end page model per build, always wrapping the same
        // EndPageController.
        endPageController?.also {
            EndPageModel(it).id("endPageView").addTo(this)
        }
    }

    /**
     * いいね数だけを増やす
     */
    fun increaseVoteCount() {
        endPageController?.increaseVoteCount()
    }

    fun setBookmarked(isBookmarked: Boolean) {
        endPageController?.setBookmarked(isBookmarked)
    }

    /**
     * Only the disposables are cleared; endPageController and its counts survive a later reattach
     * and rebuild.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        Timber.d("onDetachedFromRecyclerView")
        compositeDisposable.clear()
    }

    override fun buildModels(data: List<ComicPageItem>?) {
        // A null list builds nothing, not even the end page; an empty list builds only the end
        // page.
        if (data == null) return

        data.forEachIndexed { index, item ->
            when(item) {
                is ComicPageItem.EventPortraitPage -> buildEventPage(item, index)
                is ComicPageItem.EventLandscapePage -> buildLandscapeEventPage(item, index)
                is ComicPageItem.NewComicPage -> buildPortraitNewComicPage(item)
                is ComicPageItem.LandscapeNewComicPage -> buildLandscapeNewComicPage(item.page)
                else -> buildPageView(item, index)
            }
        }

        // Runs after the loop so the end page is always the last model.
        buildEndPage()
    }
}
