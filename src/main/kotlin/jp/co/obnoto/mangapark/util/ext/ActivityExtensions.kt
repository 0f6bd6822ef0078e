/*
 * Gives Activity, View and Toolbar extension forms that only forward to ActivityBindings, so they
 * behave exactly as its bind, ViewUtils.hide and ToolbarHelper.setup do.
 */
package jp.co.obnoto.mangapark.util.ext

import android.app.Activity
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.ViewDataBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

/** The extension spellings of ActivityBindings. */
fun <T : ViewDataBinding> Activity.bindContentView(@LayoutRes layoutId: Int): Lazy<T> =
    ActivityBindings.bind(this, layoutId)

fun View.hide() = ActivityBindings.ViewUtils.hide(this)

/**
 * Its three parameters keep it apart from Toolbar's own setTitle members, so a one-argument call
 * still reaches the platform method.
 */
fun Toolbar.setTitle(title: String, @ColorInt color: Int, activity: AppCompatActivity) =
    ActivityBindings.ToolbarHelper.setup(this, title, color, activity)
