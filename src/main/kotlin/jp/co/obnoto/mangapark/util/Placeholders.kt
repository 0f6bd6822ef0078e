package jp.co.obnoto.mangapark.util

import android.content.Context
import android.graphics.drawable.Drawable

/** The plain placeholder a list cover shows while it loads. */
fun placeholderDrawable(context: Context): Drawable = DeviceUtils.createPlaceholder(context, 1, 1)
