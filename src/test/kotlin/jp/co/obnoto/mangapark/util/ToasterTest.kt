/*
 * Checks Toaster against Robolectric's toast shadow. With a context, it shows a custom toast whose
 * root's first child is the message TextView on a GradientDrawable background. With a null
 * context, it creates no toast and reports that nothing is showing.
 */
package jp.co.obnoto.mangapark.util

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToasterTest {

    @Test
    fun showsTheMessageInTheInflatedRoundedToast() {
        val toaster = Toaster(ApplicationProvider.getApplicationContext())

        toaster.showToast("保存しました")

        assertTrue(toaster.isShowing)
        val text = (ShadowToast.getLatestToast().view as ViewGroup).getChildAt(0) as TextView
        assertEquals("保存しました", text.text.toString())
        assertTrue(text.background is GradientDrawable)
    }

    @Test
    fun withoutContextNothingIsShown() {
        val toaster = Toaster(null)

        toaster.showToast("x")

        assertFalse(toaster.isShowing)
        // A count of 0 confirms that no toast was created at all, not only that isShowing is
        // false.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
