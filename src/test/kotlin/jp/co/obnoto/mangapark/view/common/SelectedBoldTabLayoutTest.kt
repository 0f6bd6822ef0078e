/*
 * Runs one check against two SelectedBoldTabLayout classes: the one in this package and the core
 * one imported under an alias. Each gets two tabs, the second is selected, and the typefaces of
 * both tab texts are compared.
 */
package jp.co.obnoto.mangapark.view.common

import android.graphics.Typeface
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import jp.co.obnoto.mangapark.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import jp.co.obnoto.mangapark.core.ui.view.SelectedBoldTabLayout as CoreSelectedBoldTabLayout

@RunWith(RobolectricTestRunner::class)
class SelectedBoldTabLayoutTest {

    /**
     * TabLayout needs an AppCompat-based theme to be created, so the application context is
     * wrapped in the app theme.
     */
    private val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)

    /**
     * Generic so it returns the concrete subclass. Adding the first tab to an empty TabLayout
     * selects it, so tab 0 starts out selected.
     */
    private fun <T : TabLayout> T.withTabs(): T = apply {
        addTab(newTab().setText("月"))
        addTab(newTab().setText("火"))
    }

    @Test
    fun onlyTheSelectedTabIsBold() {
        val tabs = SelectedBoldTabLayout(context).withTabs()

        tabs.getTabAt(1)!!.select()

        // Tab 0 was selected first, so this also checks that losing the selection resets it to the
        // default typeface.
        assertEquals(Typeface.DEFAULT, tabs.getTabTextView(0).typeface)
        assertEquals(Typeface.DEFAULT_BOLD, tabs.getTabTextView(1).typeface)
    }

    @Test
    fun theCoreCopyAlsoBoldsOnlyTheSelectedTab() {
        val tabs = CoreSelectedBoldTabLayout(context).withTabs()

        tabs.getTabAt(1)!!.select()

        assertEquals(Typeface.DEFAULT, tabs.getTabTextView(0).typeface)
        assertEquals(Typeface.DEFAULT_BOLD, tabs.getTabTextView(1).typeface)
    }
}
