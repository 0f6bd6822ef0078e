package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The viewer as other screens start it (MangaViewerActivity.createIntent), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MangaViewerActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        server = ParkStubServer().start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    private fun <T> await(what: String, probe: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no $what within 10 s")
    }

    @Test
    fun aFreeChapterOpensWithItsPagesAndPagesToTheEndPage() {
        val viewer = Robolectric.buildActivity(
            MangaViewerActivity::class.java,
            MangaViewerActivity.createIntent(context, MangaViewerRequest.create(101, false, false, false, TitleGenre.MANGA))
        ).setup().get()
        val pages = await("pages") { viewer.findViewById<RecyclerView>(R.id.pages)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        assertEquals(6, pages.adapter!!.itemCount)
        pages.scrollToPosition(pages.adapter!!.itemCount - 1)
        val end = await("end page") { viewer.findViewById<View>(R.id.end_next) }.parent as View
        assertEquals("ぼくらの放課後", end.findViewById<TextView>(R.id.end_title).text)
        assertEquals("次の話へ: 第2話", end.findViewById<Button>(R.id.end_next).text)
    }
}
