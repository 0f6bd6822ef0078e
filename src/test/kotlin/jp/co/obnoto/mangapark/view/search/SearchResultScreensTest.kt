/*
 * Opens the search result activities with Robolectric against a ParkStubServer. Before each test,
 * the server's address is written into ApiClient's preferences so the activities' own clients
 * reach it. Results are read per pager page with pageTexts and shownTexts, which poll until the
 * texts appear. Taps are checked through the intent that the shadow activity records as started
 * next. Keyword search uses NewSearchResultActivity, while genre and Zenwa requests go through
 * LegacySearchResultActivity.
 */
package jp.co.obnoto.mangapark.view.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.await
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The search results against the stub server: by keyword, by genre, and a result opening its title. */
@RunWith(RobolectricTestRunner::class)
class SearchResultScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A new server per test instance, closed in tearDown.
     */
    private val server = ParkStubServer().start()

    @Before
    fun setUp() {
        // commit writes synchronously, so the address is stored before setUp returns and any
        // activity is built.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * setup takes the activity through create, start and resume with the intent for a keyword
     * search.
     */
    private fun keywordSearch(keyword: String) = Robolectric.buildActivity(
        NewSearchResultActivity::class.java,
        NewSearchResultActivity.createIntent(context, LegacySearchMode.KEYWORD, keyword)
    ).setup().get()

    @Test
    fun keywordFindsTheMatchingTitlesOfEachTabAndOpensOne() {
        val activity = keywordSearch("配達人")
        // Pages 0 and 1 each show one matching title row, with its title text and author text.
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), activity.pageTexts(0) { it.isNotEmpty() })
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), activity.pageTexts(1) { it.isNotEmpty() })
        // The tab label carries the number of hits.
        assertTrue(shownTexts(activity.findViewById(R.id.tab_layout)).contains("マンガ(1)"))

        // Finds page 0 by its pager tag, and its result list's first child is the matching title
        // row.
        val row = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:0")!!
            .requireView().findViewById<ViewGroup>(R.id.search_result_list).getChildAt(0)
        row.performClick()
        // nextStartedActivity takes the intent the click started off the shadow's record.
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, detail.component!!.className)
        // The started detail receives title 101 and the MANGA genre as extras.
        assertEquals(101, detail.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        assertEquals(TitleGenre.MANGA, detail.getSerializableExtra(LegacyMangaTitleDetailActivity.EXTRA_GENRE))
    }

    @Test
    fun aComicResultOpensItsTitlePageWithItsVolumes() {
        val activity = keywordSearch("配達人")
        activity.pageTexts(1) { it.isNotEmpty() }
        // Page 1's first row opens the same title detail, and the detail activity is built from
        // that started intent.
        activity.pageView(1)!!.findViewById<ViewGroup>(R.id.search_result_list).getChildAt(0).performClick()
        val page = Robolectric.buildActivity(LegacyMangaTitleDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        await("title page") {
            // The catalog list is measured and laid out in a 1080 by 6000 box so that it creates
            // its rows. The wait lasts until the volume row's text is among them.
            page.findViewById<ViewGroup>(R.id.catalog_list)?.apply { measure(0, 0); layout(0, 0, 1080, 6000) }
                ?.let(::shownTexts)?.takeIf { "星降る町の配達人 1巻" in it }
        }
    }

    @Test
    fun aRecreatedKeywordSearchKeepsItsKeyword() {
        val controller = Robolectric.buildActivity(
            NewSearchResultActivity::class.java,
            NewSearchResultActivity.createIntent(context, LegacySearchMode.KEYWORD, "配達人")
        ).setup()
        // recreate destroys the activity and builds it again, and the keyword still sets the title
        // and the results.
        controller.recreate()
        assertEquals("配達人", controller.get().supportActionBar!!.title)
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), controller.get().pageTexts(0) { it.isNotEmpty() })
    }

    @Test
    fun unknownKeywordShowsTheEmptyState() {
        val activity = keywordSearch("存在しない言葉")
        // A keyword with no hits shows only the search_empty text.
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.pageTexts(0) { it.isNotEmpty() })
    }

    @Test
    fun genreSearchListsThatGenresTitles() {
        // Genre requests carry the genre's name and id, here 102.
        val activity = Robolectric.buildActivity(
            LegacySearchResultActivity::class.java,
            LegacySearchResultActivity.create(context, SearchResultRequest.Genre("恋愛", 102))
        ).setup().get()
        assertEquals(
            listOf("坂の上の料理店", "青木ミナト"),
            activity.pageTexts(0) { it.isNotEmpty() }
        )
        // The genre has no titles on the second page, so that page shows only the empty text.
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.pageTexts(1) { it.isNotEmpty() })
    }

    @Test
    fun zenwaListsItsMangaOnOnePageWithoutTabs() {
        val activity = Robolectric.buildActivity(
            LegacySearchResultActivity::class.java,
            LegacySearchResultActivity.create(context, SearchResultRequest.Zenwa("全話無料"))
        ).setup().get()
        assertEquals(listOf("坂の上の料理店", "青木ミナト"), activity.pageTexts(0) { it.isNotEmpty() })
        // A Zenwa request gets a single page, and its tab layout is hidden.
        assertEquals(1, activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewpager).adapter!!.count)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tab_layout).visibility)
    }
}
