package jp.co.obnoto.mangapark.view.manga.favorite_history

import android.content.Context
import android.view.View
import app.api.proto.volume.PurchaseVolumeRequest
import app.api.proto.volume.VolumeServiceGrpc
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.ViewerRepository
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.search.pageTexts
import jp.co.obnoto.mangapark.view.search.pageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

    @Test
    fun bookmarkedTitleAppearsAndDeletingRemovesIt() {
        BookmarkRepository(apiClient).add(1).blockingGet()
        val activity = open(0)
        assertEquals(listOf("ぼくらの放課後", "", "削除"), activity.pageTexts(0) { it.isNotEmpty() })

        activity.pageView(0)!!.findViewById<View>(R.id.search_title_delete).performClick()
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.pageTexts(0) { "ぼくらの放課後" !in it })
        assertFalse(server.viewer.isBookmarked(1))
    }

    @Test
    fun readChapterAppearsInHistoryUntilHidden() {
        ViewerRepository(apiClient).close(101, true).blockingGet()
        val activity = open(1)
        assertEquals(listOf("ぼくらの放課後", "", "削除"), activity.pageTexts(1) { it.isNotEmpty() })

        activity.pageView(1)!!.findViewById<View>(R.id.search_title_delete).performClick()
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.pageTexts(1) { "ぼくらの放課後" !in it })
    }

    @Test
    fun purchasedVolumesTitleAppears() {
        VolumeServiceGrpc.newBlockingStub(apiClient.channel)
            .purchaseVolume(PurchaseVolumeRequest.newBuilder().setVolumeId(5001).build())
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), open(2).pageTexts(2) { it.isNotEmpty() })
    }
}
