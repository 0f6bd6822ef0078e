/*
 * Collects extension and alias spellings of ActivityBindings for activities, views, toolbars and
 * fragment transactions; each forwards unchanged, so bind, bindContentView and activityBinding all
 * return the same kind of lazy binding for the same layout.
 */
package jp.co.obnoto.mangapark.util.extension

import android.app.Activity
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import jp.co.obnoto.mangapark.util.ActivityBindings

/** The extension spellings of ActivityBindings. */
fun <T : ViewDataBinding> Activity.bind(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)

fun <T : ViewDataBinding> Activity.bindContentView(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)

/**
 * The aliases let callers name the nested types without importing ActivityBindings.
 */
typealias ToolbarHelper = ActivityBindings.ToolbarHelper

typealias ActivityBinder = ActivityBindings.ActivityBinder

/**
 * show, hide, visible and gone each map one-to-one onto the ViewUtils method of the same name.
 */
fun View.show() = ActivityBindings.ViewUtils.show(this)

fun View.hide() = ActivityBindings.ViewUtils.hide(this)

fun View.visible() = ActivityBindings.ViewUtils.visible(this)

fun View.gone() = ActivityBindings.ViewUtils.gone(this)

fun Toolbar.setup(title: String, @ColorInt color: Int, activity: AppCompatActivity) =
    ActivityBindings.ToolbarHelper.setup(this, title, color, activity)
fun <T : ViewDataBinding> Activity.activityBinding(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)

/**
 * The activity, the fragment and the container id go straight to ActivityBindings.replaceFragment,
 * in that order.
 */
fun FragmentActivity.replaceFragment(fragment: Fragment, containerId: Int) = ActivityBindings.replaceFragment(this, fragment, containerId)
