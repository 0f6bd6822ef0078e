/*
 * Makes the solid placeholder drawables shown while covers load, all in R.color.placeholder and
 * all built by one createPlaceholder. isTablet reads the smallest screen width, so 600 dp counts
 * as a tablet and 411 dp does not.
 */
package jp.co.obnoto.mangapark.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import jp.co.obnoto.mangapark.R

/** Drawables sized for the device's list cells. */
object DeviceUtils {
    /** A plain placeholder of [width] x [height] pixels shown while a cover loads. */
    @JvmStatic
    fun createPlaceholder(context: Context, width: Int, height: Int): Drawable =
        GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.placeholder))
            // setSize only sets the intrinsic size. -1 means no intrinsic size, so the drawable
            // takes whatever bounds its view gives it.
            setSize(width, height)
        }

    /** A placeholder that takes the size of the view it fills. */
    @JvmStatic
    fun createPlaceholder(context: Context): Drawable = createPlaceholder(context, -1, -1)

    /** The square placeholder of a grid cell. */
    @JvmStatic
    fun createGridPlaceholder(context: Context, width: Int, height: Int): Drawable =
        createPlaceholder(context, width, height)

    @JvmStatic
    fun createPlaceholderDrawable(context: Context, width: Int, height: Int): Drawable = createPlaceholder(context, width, height)

    /** A tablet: the smallest side is 600 dp or more. */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
