package jp.co.obnoto.mangapark.util.extension

import android.app.Activity
import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import jp.co.obnoto.mangapark.util.ActivityBindings

/** The extension spellings of ActivityBindings (clusters §13). */
fun <T : ViewDataBinding> Activity.bind(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)

typealias ToolbarHelper = ActivityBindings.ToolbarHelper

fun <T : ViewDataBinding> Activity.activityBinding(@LayoutRes layoutId: Int): Lazy<T> = ActivityBindings.bind(this, layoutId)

fun FragmentActivity.replaceFragment(fragment: Fragment, containerId: Int) = ActivityBindings.replaceFragment(this, fragment, containerId)
