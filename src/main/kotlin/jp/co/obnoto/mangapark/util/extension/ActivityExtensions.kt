package jp.co.obnoto.mangapark.util.extension

import android.app.Activity
import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

/** The extension spellings of ActivityBindings (clusters §13). */
fun <T : ViewDataBinding> Activity.bind(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)

typealias ToolbarHelper = ActivityBindings.ToolbarHelper
