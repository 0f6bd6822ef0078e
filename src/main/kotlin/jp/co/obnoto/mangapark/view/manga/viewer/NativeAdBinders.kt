/*
 * Both binders have a bind whose body is Unit. Neither touches the controller, context,
 * disposables or page item, so an event page passed through them adds no model, and the page list
 * has no entry for it. Each add method forwards its arguments unchanged to bind, which makes the
 * two calls interchangeable.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import com.airbnb.epoxy.EpoxyController
import io.reactivex.disposables.CompositeDisposable
import jp.co.obnoto.mangapark.data.model.ComicPageItem

/**
 * Stand-in for the native-ad page binders (an ad service is not rebuilt): the ad network answers
 * no fill, so an ad page adds no model and the pages go on without it.
 */
class NativeAdPortraitBinder {
    fun bind(owner: EpoxyController, context: Context, compositeDisposable: CompositeDisposable, item: ComicPageItem.EventPortraitPage, index: Int) = Unit

    fun addEventPortraitPageTo(owner: EpoxyController, context: Context, compositeDisposable: CompositeDisposable, item: ComicPageItem.EventPortraitPage, index: Int) =
        bind(owner, context, compositeDisposable, item, index)
}

/** The landscape form of [NativeAdPortraitBinder], a stand-in too. */
class NativeAdLandscapeBinder {
    fun bind(owner: EpoxyController, context: Context, compositeDisposable: CompositeDisposable, item: ComicPageItem.EventLandscapePage, index: Int) = Unit

    fun addEventLandscapePageTo(owner: EpoxyController, context: Context, compositeDisposable: CompositeDisposable, item: ComicPageItem.EventLandscapePage, index: Int) =
        bind(owner, context, compositeDisposable, item, index)
}
