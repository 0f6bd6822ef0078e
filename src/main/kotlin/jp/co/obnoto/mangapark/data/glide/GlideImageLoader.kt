/*
 * Glide.with scopes the requests to the given context's lifecycle.
 */
package jp.co.obnoto.mangapark.data.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** The app's entry to Glide (the requests go through MangaParkGlideModule's settings). */
object GlideImageLoader {
    fun with(context: Context): RequestManager = Glide.with(context)
}
