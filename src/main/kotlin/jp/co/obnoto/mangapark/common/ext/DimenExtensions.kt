package jp.co.obnoto.mangapark.common.ext

import android.content.res.Resources
import kotlin.math.roundToInt

/** This many dp in pixels of the screen. */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
