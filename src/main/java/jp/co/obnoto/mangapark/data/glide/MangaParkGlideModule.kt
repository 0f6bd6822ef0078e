/*
 * Sets Glide's app-wide defaults: requests for both drawables and bitmaps cross-fade in, and URL
 * images are fetched through an OkHttp client with 30-second connect and read timeouts. Glide
 * calls applyOptions while building its instance and registerComponents when it registers its
 * loaders, so both settings hold for every request made through it.
 */
package jp.co.obnoto.mangapark.data.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import timber.log.Timber

@GlideModule
class MangaParkGlideModule : AppGlideModule() {
    override fun applyOptions(
        context: Context,
        builder: GlideBuilder
    ) {
        // Drawable and Bitmap requests take separate transition options, so a request made with
        // asBitmap would not cross-fade unless the second line also sets it.
        builder.setDefaultTransitionOptions(Drawable::class.java, DrawableTransitionOptions.withCrossFade())
        builder.setDefaultTransitionOptions(Bitmap::class.java, BitmapTransitionOptions.withCrossFade())
    }

    override fun registerComponents(
        context: Context,
        glide: Glide,
        registry: Registry
    ) {
        Timber.d("registerComponents")
        // Two 30-second timeouts on the client used for image loading
        val okHttpClient = OkHttpClient
            .Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()
        // replace drops the existing GlideUrl-to-InputStream loaders and installs this one, so
        // every URL load goes through the client above.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClient)
        )
    }
}
