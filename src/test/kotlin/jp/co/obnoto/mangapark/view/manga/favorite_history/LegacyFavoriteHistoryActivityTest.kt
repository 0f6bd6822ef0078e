package jp.co.obnoto.mangapark.view.manga.favorite_history

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.proto.volume.PurchaseVolumeRequest
import app.api.proto.volume.VolumeServiceGrpc
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.ViewerRepository
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The bookshelf against the stub server: bookmarks, reading history and purchased titles. */
@RunWith(RobolectricTestRunner::class)
class LegacyFavoriteHistoryActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start()
    private val apiClient = ApiClient(server.address)

    @Before
    fun setUp() {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() {
        apiClient.shutdown()
        server.close()
    }

    private fun open(tab: Int) = Robolectric.buildActivity(
        LegacyFavoriteHistoryActivity::class.java, LegacyFavoriteHistoryActivity.createIntent(context, tab)
    ).setup().get()

    /** The shown texts of bookshelf page [position], once [done] holds for them. */
    private fun LegacyFavoriteHistoryActivity.page(position: Int, done: (List<String>) -> Boolean): List<String> {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val texts = pageView(position)?.let(::texts).orEmpty()
            if (done(texts)) return texts
            Thread.sleep(25)
        }
        fail("page $position never showed what was awaited")
        throw AssertionError()
    }

    private fun LegacyFavoriteHistoryActivity.pageView(position: Int) =
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$position")?.view

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun bookmarkedTitleAppearsAndDeletingRemovesIt() {
        BookmarkRepository(apiClient).add(1).blockingGet()
        val activity = open(0)
        assertEquals(listOf("ぼくらの放課後", "", "削除"), activity.page(0) { it.isNotEmpty() })

        activity.pageView(0)!!.findViewById<View>(R.id.search_title_delete).performClick()
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.page(0) { "ぼくらの放課後" !in it })
        assertFalse(server.viewer.isBookmarked(1))
    }

    @Test
    fun readChapterAppearsInHistory() {
        ViewerRepository(apiClient).close(101, true).blockingGet()
        assertEquals(listOf("ぼくらの放課後", "", "削除"), open(1).page(1) { it.isNotEmpty() })
    }

    @Test
    fun purchasedVolumesTitleAppears() {
        VolumeServiceGrpc.newBlockingStub(apiClient.channel)
            .purchaseVolume(PurchaseVolumeRequest.newBuilder().setVolumeId(5001).build())
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), open(2).page(2) { it.isNotEmpty() })
    }
}
