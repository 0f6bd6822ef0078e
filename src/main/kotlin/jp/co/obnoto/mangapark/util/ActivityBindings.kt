/*
 * Collects activity helpers: fragment transactions, data-binding content views that are set up
 * lazily, visibility toggles, Glide image loads, toolbar setup and a null-to-empty string helper.
 * Many of the entry points are other names for one implementation. showFragment goes to bind, and
 * contentView, binding, bindContentView and activityBinder all go to the lazy bind. The nested
 * ActivityBinder only forwards to the outer functions.
 */
package jp.co.obnoto.mangapark.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * Activity helpers: content-view bindings and the fragment shown in a container.
 */
object ActivityBindings {

    /** Puts [fragment] in [containerId] unless it is already there (after recreation). */
    fun bind(activity: FragmentActivity, fragment: Fragment, containerId: Int) {
        // isAdded is checked on this fragment instance, so passing the same instance twice
        // replaces it only once, while a new instance always replaces whatever is in the
        // container.
        if (!fragment.isAdded) replaceFragment(activity, fragment, containerId)
    }

    fun replaceFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) {
        // commit() runs the transaction later on the main thread, and committing after the
        // activity has saved its state throws IllegalStateException.
        activity.supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }

    fun showFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) =
        bind(activity, fragment, containerId)

    fun addFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) {
        // Unlike replace, add puts the fragment on top of whatever is already in the container, so
        // calling it twice leaves two fragments there.
        activity.supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
    }

    fun addNoAnimationFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) {
        // 0 for both animation resources means the fragment appears and leaves with no animation.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(0, 0)
            .add(containerId, fragment)
            .commit()
    }

    /** The Activity's content view, inflated and bound on first use. */
    fun <T : ViewDataBinding> bind(activity: Activity, @LayoutRes layoutId: Int): Lazy<T> =
        lazy(LazyThreadSafetyMode.NONE) { DataBindingUtil.setContentView<T>(activity, layoutId) }

    /**
     * Nothing is inflated until the Lazy's value is first read; that read calls setContentView.
     * LazyThreadSafetyMode.NONE has no locking, so the value must be read from one thread, the
     * main thread.
     */
    fun <T : ViewDataBinding> contentView(activity: Activity, @LayoutRes layoutId: Int) = bind<T>(activity, layoutId)
    fun <T : ViewDataBinding> binding(activity: Activity, @LayoutRes layoutId: Int) = bind<T>(activity, layoutId)
    fun <T : ViewDataBinding> bindContentView(activity: Activity, @LayoutRes layoutId: Int) = bind<T>(activity, layoutId)
    fun <T : ViewDataBinding> activityBinder(activity: Activity, @LayoutRes layoutId: Int) = bind<T>(activity, layoutId)

    fun View.show() { visibility = View.VISIBLE }
    /**
     * GONE, not INVISIBLE, so the hidden view also gives up its layout space.
     */
    fun View.hide() { visibility = View.GONE }

    object ActivityBinder {
        fun bind(activity: FragmentActivity, fragment: Fragment, containerId: Int) =
            ActivityBindings.bind(activity, fragment, containerId)

        fun replaceFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) =
            ActivityBindings.replaceFragment(activity, fragment, containerId)

        fun <T : ViewDataBinding> bind(activity: Activity, @LayoutRes layoutId: Int) = ActivityBindings.bind<T>(activity, layoutId)
        fun <T : ViewDataBinding> bindContentView(activity: Activity, @LayoutRes layoutId: Int) = ActivityBindings.bind<T>(activity, layoutId)
    }

    /**
     * visible, init and setUp all make the view VISIBLE, and gone makes it GONE.
     */
    object ViewUtils {
        fun show(view: View) { view.visibility = View.VISIBLE }
        fun hide(view: View) { view.visibility = View.GONE }
        fun visible(view: View) = show(view)
        fun gone(view: View) = hide(view)
        fun init(view: View) = show(view)
        fun setUp(view: View) = show(view)
    }

    object ImageLoader {
        /**
         * Glide.with(view) ties the load to the lifecycle of the view's fragment or activity,
         * while the overloads that take a context tie it to that context instead.
         */
        fun load(view: ImageView, url: String?, placeholder: Drawable?) {
            Glide.with(view).load(url).placeholder(placeholder).into(view)
        }

        fun load(view: ImageView, context: Context, url: String?) {
            Glide.with(context).load(url).into(view)
        }

        fun load(view: ImageView, context: Context, url: String?, @DrawableRes placeholder: Int) {
            Glide.with(context).load(url).placeholder(placeholder).into(view)
        }

        fun load(view: ImageView, context: Context, url: String?, placeholder: Drawable) {
            Glide.with(context).load(url).placeholder(placeholder).into(view)
        }
    }

    /** The screen's toolbar as its action bar: [title] on [color], the up button closing [activity]. */
    object ToolbarHelper {
        /**
         * setSupportActionBar comes first because supportActionBar stays null until it is called.
         * The navigation listener comes after it, because setSupportActionBar installs its own
         * navigation handler; this one replaces it, so the up button finishes the activity
         * directly.
         */
        fun setup(toolbar: Toolbar, title: String, @ColorInt color: Int, activity: AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.apply {
                this.title = title
                setDisplayHomeAsUpEnabled(true)
            }
            toolbar.setBackgroundColor(color)
            toolbar.setNavigationOnClickListener { activity.finish() }
        }
    }

    object StringUtil {
        fun orEmpty(value: String?): String = value ?: ""
    }
}
