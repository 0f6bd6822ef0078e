/*
 * Checks that the badge thumbnail layout shows at most one badge view, and that it is the one
 * matching the badge of the title it was last given. It also checks that a title with no thumbnail
 * URL leaves the views as they were. Each test reuses one layout through several setTitleIndex
 * calls, so each assertion depends on the state left by the call before it.
 */
package jp.co.obnoto.mangapark.core.ui.view

import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleBadge.BadgeType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BadgeThumbnailLayoutTest {

    private val layout = BadgeThumbnailLayout(ApplicationProvider.getApplicationContext())

    /**
     * Only the badge type, the expiry in epoch seconds and the thumbnail URL vary; every other
     * field is fixed filler.
     */
    private fun title(type: BadgeType, expireAt: Long = 0L, url: String = "https://img/1") =
        TitleIndex(1, TitleGenre.MANGA, "t", "", "", 0, TitleBadge(type, expireAt, ""), url, "", false, false, false, false)

    /**
     * Lists the visible badge views in a fixed order, so one assertion catches both a missing
     * badge and an extra one.
     */
    private fun shown() = listOf(R.id.badge_new, R.id.badge_update, R.id.badge_expire)
        .filter { layout.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun showsAtMostTheOneBadgeOfTheLatestTitle() {
        layout.setTitleIndex(title(BadgeType.NEW))
        assertEquals(listOf(R.id.badge_new), shown())

        // Two days plus one minute ahead, in epoch seconds; the extra minute keeps the remaining
        // time above two whole days even if the clock moves on before the layout counts it.
        val inTwoDays = System.currentTimeMillis() / 1000 + 2 * 24 * 3600 + 60
        layout.setTitleIndex(title(BadgeType.EXPIRE, inTwoDays))
        assertEquals(listOf(R.id.badge_expire), shown())
        assertEquals("あと2日", layout.findViewById<TextView>(R.id.badge_expire_text).text.toString())

        // An expiry one second after the epoch is long past, and the expected result is no badge
        // at all rather than a zero-day countdown.
        layout.setTitleIndex(title(BadgeType.EXPIRE, expireAt = 1L))
        assertEquals(emptyList<Int>(), shown())
    }

    @Test
    fun aTitleWithoutThumbnailLeavesTheViewAsItWas() {
        layout.setTitleIndex(title(BadgeType.UPDATE))

        // The empty URL is the only change from a valid NEW title, so the UPDATE badge still
        // showing proves the call changed nothing.
        layout.setTitleIndex(title(BadgeType.NEW, url = ""))

        assertEquals(listOf(R.id.badge_update), shown())
    }
}
