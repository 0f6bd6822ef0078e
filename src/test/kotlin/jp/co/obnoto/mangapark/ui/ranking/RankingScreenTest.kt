/*
 * Starts a stub server with the loaded catalog, points ApiClient at it and bookmarks title 301,
 * then opens RankingActivity and reads the titles of the ranked rows. The six titles must appear
 * in exactly the listed order, and tapping the first row must start LegacyMangaTitleDetailActivity
 * for title 301.
 */
package jp.co.obnoto.mangapark.ui.ranking

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import jp.co.obnoto.mangapark.stub.CatalogData
import jp.co.obnoto.mangapark.stub.CatalogService
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rankings as the drawer opens them, against the stub server: ranked by bookmarks, a tap opens the title. */
@RunWith(RobolectricTestRunner::class)
class RankingScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        server = ParkStubServer(catalog = CatalogService(CatalogData.load())).start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun theGeneralRankingPutsTheBookmarkedTitleFirstAndOpensIt() {
        // The bookmark goes to the same server through TitleDetailRepository before the activity
        // is built, which the expected order depends on.
        TitleDetailRepository(ApiClient(server.address)).addBookmark(301)
        val screen = Robolectric.buildActivity(RankingActivity::class.java, RankingActivity.createIntent(context)).setup().get()
        val names = mutableListOf<TextView>()
        // Polls up to 400 times, 25 ms apart. Each pass idles the main looper, lays the list out
        // at 1080 by 4000 so the rows that fit are bound, and collects row_title views depth
        // first. names is cleared on each pass so only the latest layout counts. The loop stops at
        // six titles; if that never happens it ends quietly and the assertion below reports what
        // was found.
        for (attempt in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            val list = screen.findViewById<RecyclerView>(R.id.catalog_list)
            list.measure(0, 0)
            list.layout(0, 0, 1080, 4000)
            names.clear()
            fun walk(v: View) {
                if (v is TextView && v.id == R.id.row_title) names += v
                if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            walk(list)
            if (names.size == 6) break
            Thread.sleep(25)
        }
        // The magazine is not ranked: a ranking row opens MANGA, LAB and NOVEL titles only.
        assertEquals(listOf("月灯りの書架", "星降る町の配達人", "坂の上の料理店", "ラボの片隅で", "星を数える人", "朝の実験"), names.map { it.text.toString() })
        (names.first().parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, next.component!!.className)
        assertEquals(301, next.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
    }
}
