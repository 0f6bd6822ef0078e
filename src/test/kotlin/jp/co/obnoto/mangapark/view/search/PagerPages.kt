/*
 * Helpers for reading what the pages of a ViewPager show. pageView finds a page's fragment by the
 * "android:switcher:<pager id>:<position>" tag that a FragmentPagerAdapter gives its pages.
 * pageTexts polls that page until a caller's condition accepts its visible texts. shownTexts
 * collects those texts depth-first.
 */
package jp.co.obnoto.mangapark.view.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import jp.co.obnoto.mangapark.R
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The view of page [position] of the Activity's pager (R.id.viewpager), if it is made. */
fun FragmentActivity.pageView(position: Int): View? =
    supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$position")?.view

/** The shown texts of page [position], once [done] holds for them (the stub server answers on its own thread). */
fun FragmentActivity.pageTexts(position: Int, done: (List<String>) -> Boolean): List<String> {
    // Each round advances the looper clock by 20 ms, so delayed tasks run as well, then sleeps 25
    // ms of real time while the server answers.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val texts = pageView(position)?.let(::shownTexts).orEmpty()
        if (done(texts)) return texts
        Thread.sleep(25)
    }
    // fail is typed to return Unit, so the throw after it lets the function end without returning
    // a list.
    fail("page $position never showed what was awaited")
    throw AssertionError()
}

fun shownTexts(view: View): List<String> = when {
    // A view that is not shown adds nothing, and neither do its children. Texts come out in child
    // order.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
