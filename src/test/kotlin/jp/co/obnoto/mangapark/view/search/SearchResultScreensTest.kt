package jp.co.obnoto.mangapark.view.search

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import jp.co.obnoto.mangapark.R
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
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The search results against the stub server: by keyword, by genre, and a result opening its title. */
@RunWith(RobolectricTestRunner::class)
class SearchResultScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start()

    @Before
    fun setUp() {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() {
        server.close()
    }

    /** The shown texts of page [position] of the Activity's pager, once [done] holds for them. */
    private fun FragmentActivity.page(position: Int, done: (List<String>) -> Boolean): List<String> {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val texts = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$position")
                ?.view?.let(::texts).orEmpty()
            if (done(texts)) return texts
            Thread.sleep(25)
        }
        fail("page $position never loaded")
        throw AssertionError()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun keywordSearch(keyword: String) = Robolectric.buildActivity(
        NewSearchResultActivity::class.java,
        NewSearchResultActivity.createIntent(context, LegacySearchMode.KEYWORD, keyword)
    ).setup().get()

    @Test
    fun keywordFindsTheMatchingTitlesOfEachTabAndOpensOne() {
        val activity = keywordSearch("配達人")
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), activity.page(0) { it.isNotEmpty() })
        assertEquals(listOf("星降る町の配達人 外伝", "青木ミナト"), activity.page(1) { it.isNotEmpty() })
        assertTrue(texts(activity.findViewById(R.id.tab_layout)).contains("マンガ(1)"))

        val row = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:0")!!
            .requireView().findViewById<ViewGroup>(R.id.search_result_list).getChildAt(0)
        row.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(101, detail.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        assertEquals(TitleGenre.MANGA, detail.getSerializableExtra(LegacyMangaTitleDetailActivity.EXTRA_GENRE))
    }

    @Test
    fun unknownKeywordShowsTheEmptyState() {
        val activity = keywordSearch("存在しない言葉")
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.page(0) { it.isNotEmpty() })
    }

    @Test
    fun genreSearchListsThatGenresTitles() {
        val activity = Robolectric.buildActivity(
            LegacySearchResultActivity::class.java,
            LegacySearchResultActivity.create(context, SearchResultRequest.Genre("恋愛", 102))
        ).setup().get()
        assertEquals(
            listOf("港町ダイアリー", "赤城ソラ", "坂の上の料理店", "青木ミナト"),
            activity.page(0) { it.isNotEmpty() }
        )
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.page(1) { it.isNotEmpty() })
    }
}
