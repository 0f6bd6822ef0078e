package jp.co.obnoto.mangapark.ui.store.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.stub.StartData
import jp.co.obnoto.mangapark.stub.StartService
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The store lists as the store tab starts them (StoreListActivity.createIntent), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StoreListActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    private var server: ParkStubServer? = null

    private fun serve(server: ParkStubServer) {
        this.server = server.start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @Before
    fun setUp() = serve(ParkStubServer())

    @After
    fun tearDown() {
        server?.close()
    }

    private fun open(tag: StoreTag, tagId: Int = 0, titleId: Int = 0): Activity =
        Robolectric.buildActivity(StoreListActivity::class.java, StoreListActivity.createIntent(context, tag, tagId, titleId)).setup().get()

    private fun <T> await(what: String, probe: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no $what within 10 s")
    }

    private fun Activity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.store_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    private fun View.texts(): List<String> = when {
        this is TextView && isShown -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun Activity.names() = rows().map { it.texts().first() }

    private fun Activity.message(): String? =
        findViewById<TextView>(R.id.store_list_message).takeIf { it.isShown }?.text?.toString()

    /** Taps [button] (the row itself when null) of the row named [name]; answers the screen started. */
    private fun Activity.tap(name: String, button: Int? = null): Intent {
        val row = await("row $name") { rows().firstOrNull { it.texts().firstOrNull() == name } }
        (if (button == null) row else row.findViewById(button)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun eachTagOpensItsListWithTheStubsItems() {
        // Tag 2 is "ファンタジー" (the catalog's tags, numbered as title detail numbers them).
        val expected = mapOf(
            open(StoreTag.PARK_LIMITED, tagId = 2) to listOf("星降る町の配達人", "ラボの片隅で"),
            open(StoreTag.MAGAZINE) to listOf("週刊パーク 2026年50号", "月刊ラボ 2027年1月号", "週刊パーク 2026年49号"),
            open(StoreTag.COMPONENT_TITLES, titleId = 401) to listOf("星降る町の配達人", "坂の上の料理店"),
            open(StoreTag.UPDATED) to listOf("星降る町の配達人 3巻", "坂の上の料理店 1巻", "星降る町の配達人 2巻", "星降る町の配達人 1巻"),
            open(StoreTag.SAME_AUTHOR_TITLES, titleId = 101) to listOf("坂の上の料理店")
        )
        expected.forEach { (activity, names) -> await("$names") { activity.names().takeIf { it == names } } }
    }

    @Test
    fun aTapOpensTheScreenItNamesWithItsId() {
        val byTag = open(StoreTag.PARK_LIMITED, tagId = 2).tap("ラボの片隅で")
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, byTag.component!!.className)
        assertEquals(201, byTag.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))

        assertEquals(102, open(StoreTag.SAME_AUTHOR_TITLES, titleId = 101).tap("坂の上の料理店").getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        assertEquals(101, open(StoreTag.COMPONENT_TITLES, titleId = 401).tap("星降る町の配達人").getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))

        val volumes = open(StoreTag.UPDATED)
        val detail = volumes.tap("坂の上の料理店 1巻", R.id.store_chapter_detail)
        assertEquals(VolumeDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(5101, detail.getIntExtra("volumeId", 0))
        val read = volumes.tap("坂の上の料理店 1巻", R.id.store_chapter_read)
        assertEquals(MangaViewerActivity::class.java.name, read.component!!.className)
        assertEquals(5101, read.getParcelableExtra<MangaViewerRequest>("request")!!.chapterId)

        val issue = open(StoreTag.MAGAZINE).tap("月刊ラボ 2027年1月号", R.id.store_chapter_detail)
        assertEquals(IssueDetailActivity::class.java.name, issue.component!!.className)
        assertEquals(7101, issue.getIntExtra("issueId", 0))
    }

    @Test
    fun theRankingListsBestSellersFirstAndItsButtonsOpenTheVolume() {
        val scenario = ActivityScenario.launch<StoreListActivity>(StoreListActivity.createIntent(context, StoreTag.RANKING))
        await("ranking") { runCatching { rule.onNodeWithText("星降る町の配達人 2巻").assertExists() }.getOrNull() }
        // 5002 sold 340, 5101 210: the first "購入" belongs to 5002.
        rule.onAllNodesWithText("購入")[0].performClick()
        rule.waitForIdle()
        scenario.onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(it).nextStartedActivity
            assertEquals(VolumeDetailActivity::class.java.name, next.component!!.className)
            assertEquals(5002, next.getIntExtra("volumeId", 0))
        }
        rule.onAllNodesWithText("試し読み")[1].performClick()
        rule.waitForIdle()
        scenario.onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(it).nextStartedActivity.getParcelableExtra<MangaViewerRequest>("request")!!
            assertEquals(5101, request.chapterId)
            assertTrue(!request.isPurchase)
        }
        scenario.close()
    }

    @Test
    fun aTagWithoutTitlesSaysSoAndAnAuthorWithoutComicsToo() {
        assertEquals("作品がありません", open(StoreTag.PARK_LIMITED, tagId = 99).let { a -> await("empty") { a.message() } })
        assertEquals("作品がありません", open(StoreTag.SAME_AUTHOR_TITLES, titleId = 201).let { a -> await("empty") { a.message() } })
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        val port = server!!.port
        server!!.close()
        val down = StartData.load().run { copy(maintenance = maintenance.copy(active = true)) }
        serve(ParkStubServer(requestedPort = port, start = StartService(down)))
        val activities = listOf(open(StoreTag.MAGAZINE), open(StoreTag.UPDATED), open(StoreTag.PARK_LIMITED, tagId = 2), open(StoreTag.COMPONENT_TITLES, titleId = 401))
        activities.forEach { a -> await("error") { a.message() } }
        server!!.close()
        serve(ParkStubServer(requestedPort = port))
        activities.forEach { a ->
            a.findViewById<View>(R.id.store_list_retry).performClick()
            await("list after retry") { a.names().takeIf { it.isNotEmpty() && a.message() == null } }
        }
    }
}
