package jp.co.obnoto.mangapark.util.binding

import android.app.Activity
import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

/** The Activity's content view, inflated and bound on first use (as ActivityBindings.bind). */
fun <T : ViewDataBinding> activityBinding(activity: Activity, @LayoutRes layoutId: Int): Lazy<T> =
    ActivityBindings.bind(activity, layoutId)
