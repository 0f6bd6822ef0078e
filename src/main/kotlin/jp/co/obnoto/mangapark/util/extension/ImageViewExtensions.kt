/*
 * Loads a URL into this view through Glide, bound to the given context's lifecycle.
 */
package jp.co.obnoto.mangapark.util.extension

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Shows the image at [url]. */
fun ImageView.loadImage(context: Context, url: String) {
    Glide.with(context).load(url).into(this)
}
