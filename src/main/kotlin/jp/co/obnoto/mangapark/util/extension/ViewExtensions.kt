package jp.co.obnoto.mangapark.util.extension

import android.app.Activity
import android.view.View
import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

fun View.show() = ActivityBindings.ViewUtils.show(this)

fun View.hide() = ActivityBindings.ViewUtils.hide(this)

/** The Activity's content view, inflated and bound on first use. */
fun <T : ViewDataBinding> Activity.binding(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)
