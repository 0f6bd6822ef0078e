/*
 * Turns a list of comic pages into Epoxy models and then always appends a single end page. Event
 * pages are routed by event type: native ads go to a binder, linkable and display events become
 * full-screen ad models, and other types fall back to normal page rendering. The end page wraps a
 * nested EndPageLabController, which is created once and kept. Vote and bookmark updates are
 * forwarded to it. Ad-loading subscriptions gather in one CompositeDisposable that is cleared when
 * the controller detaches from its RecyclerView.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.lab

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
import jp.co.obnoto.mangapark.view.manga.viewer.NativeAdLandscapeBinder
import jp.co.obnoto.mangapark.view.manga.viewer.NativeAdPortraitBinder
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.FullScreenAdModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.HorizontalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.LandscapePageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.PortraitVerticalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.EndPageModel as EndPageViewModel
import timber.log.Timber

class LabViewerController(
    private val viewModel: MangaViewerViewModel,
    private val viewData: ViewerViewData.Lab,
    private val context: Context
) : TypedEpoxyController<List<ComicPageItem>>() {

  private val compositeDisposable = CompositeDisposable()
  /**
   * Null until the first buildEndPage, so increaseVoteCount and setBookmarked do nothing before
   * then. After that it is reused across rebuilds, which keeps its local vote and bookmark state.
   */
  private var endPageLabController: EndPageLabController? = null

  private fun buildEndPage() {
    // Each call creates a helper and starts a load. retry(3) resubscribes up to three more times
    // on error before the logger sees the failure.
    val endPagePortMoPubNativeAdHelper = MoPubNativeAdHelper(DeviceIdentifiers.AdUnit("YOUR_MOPUB_AD_UNIT_ID"))

    endPagePortMoPubNativeAdHelper
        .loadAd(context)
        .retry(3)
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onError = LabViewerErrorLogger)
        .addTo(compositeDisposable)

    // The elvis keeps an existing nested controller, so only the first call's helper is passed
    // into it.
    endPageLabController = endPageLabController ?: EndPageLabController(
        viewModel, viewData, endPagePortMoPubNativeAdHelper)

    endPageLabController?.apply {
      // The end page model is built from the nested controller and added to this outer controller
      // with a fixed id.
      EndPageViewModel(this).apply {
        id("endPageView")
      }.addTo(this@LabViewerController)
    }
  }

  private fun buildLandscapeEventPage(page: ComicPageItem.EventLandscapePage, i: Int) {
    // Landscape event pages pass their wrapped page to FullScreenAdModel, whereas the portrait
    // branch below passes the item itself.
    when (page.page.event.eventType) {
      EventType.NATIVEAD -> {
        NativeAdLandscapeBinder().addEventLandscapePageTo(this, context, compositeDisposable, page, i)
      }
      // These event types get a click handler that forwards the event to the view model; DISPLAY
      // below gets none.
      EventType.TITLE, EventType.BROWSER, EventType.CHAPTER, EventType.WEBVIEW -> {
        FullScreenAdModel(page.page).apply {
          id("fullScreenAdView$i")
          onEventClick { viewModel.onEventClick(it) }
        }.addTo(this)
      }
      EventType.DISPLAY -> {
        FullScreenAdModel(page.page).apply {
          id("fullScreenAdView$i")
        }.addTo(this)
      }
      else -> {
        // Unlisted event types go through the normal page path, which adds nothing for types it
        // does not match.
        buildPageView(page, i)
      }
    }
  }

  /**
   * Ids append the list index, so page 3 of the horizontal type gets "horizontalPageView 3", which
   * keeps ids unique within a build.
   */
  private fun buildPageView(page: ComicPageItem, i: Int) {
    when (page) {
      is ComicPageItem.HorizontalPage -> {
        HorizontalPageModel(page).apply {
          id("horizontalPageView $i")
          onTap { _, _ -> viewModel.toggleUi() }
        }.addTo(this)
      }
      is ComicPageItem.PortraitVerticalPage -> {
        PortraitVerticalPageModel(page).apply {
          id("verticalPageView: $i")
          onTap { _, _ -> viewModel.toggleUi() }
        }.addTo(this)
      }
      is ComicPageItem.LandscapePage -> {
        LandscapePageModel(page).apply {
          id("landscapePageView: $i")
          onTap { _, _ -> viewModel.toggleUi() }
        }.addTo(this)
      }
      else -> Unit
    }
  }

  private fun buildPortraitEventPage(page: ComicPageItem.EventPortraitPage, i: Int) {
    when (page.event.eventType) {
      EventType.NATIVEAD -> {
        NativeAdPortraitBinder().addEventPortraitPageTo(this, context, compositeDisposable, page, i)
      }
      EventType.TITLE, EventType.BROWSER, EventType.CHAPTER, EventType.WEBVIEW -> {
        FullScreenAdModel(page).apply {
          id("fullScreenAdView$i")
          onEventClick { viewModel.onEventClick(it) }
        }.addTo(this)
      }
      EventType.DISPLAY -> {
        FullScreenAdModel(page).apply {
          id("fullScreenAdView$i")
        }.addTo(this)
      }
      else -> {
        buildPageView(page, i)
      }
    }
  }

  fun increaseVoteCount() {
    endPageLabController?.increaseVoteCount()
  }

  fun setBookmarked(isBookmarked: Boolean) {
    endPageLabController?.setBookmarked(isBookmarked)
  }

  /**
   * clear() disposes the pending ad subscriptions but leaves the container usable, so later builds
   * can add to it again.
   */
  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    Timber.d("onDetachedFromRecyclerView")
    compositeDisposable.clear()
  }

  override fun buildModels(list: List<ComicPageItem>?) {
    // A null list builds nothing at all, not even the end page.
    list ?: return

    list.forEachIndexed { i, comicPage ->
      when (comicPage) {
        is ComicPageItem.EventPortraitPage -> {
          buildPortraitEventPage(comicPage, i)
        }
        is ComicPageItem.EventLandscapePage -> {
          buildLandscapeEventPage(comicPage, i)
        }
        else -> {
          buildPageView(comicPage, i)
        }
      }
    }

    // エンドページ
    buildEndPage()
  }
}

/**
 * Only logs the error message at debug level; supplying it as onError keeps load failures from
 * reaching RxJava's default error handling.
 */
private object LabViewerErrorLogger : (Throwable) -> Unit {
  override fun invoke(e: Throwable) {
    Timber.d("error %s", e.message)
  }
}
