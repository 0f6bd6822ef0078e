package jp.co.obnoto.mangapark.ui.store.list

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import app.api.proto.volume.PurchaseVolumeRequest
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The store tab's time-sale, free-comics and unpurchased-updated lists (StoreListActivity), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StoreLists2Test {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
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

    /** Opens the Compose list of [tag], waits for [shown], taps [tapped]: answers the title id of the detail it opens. */
    private fun openComposeList(tag: StoreTag, shown: String, absent: String, tapped: String): Int {
        val scenario = ActivityScenario.launch<StoreListActivity>(StoreListActivity.createIntent(context, tag))
        await(shown) { rule.waitForIdle(); runCatching { rule.onNodeWithText(shown).assertExists() }.getOrNull() }
        rule.onNodeWithText(absent).assertDoesNotExist()
        rule.onNodeWithText(tapped).performClick()
        rule.waitForIdle()
        var titleId = 0
        scenario.onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(it).nextStartedActivity
            assertEquals(LegacyMangaTitleDetailActivity::class.java.name, next.component!!.className)
            titleId = next.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0)
        }
        scenario.close()
        return titleId
    }

    @Test
    fun theTimeSaleListShowsOnlyUnendedSalesAndATitleOpensItsDetail() {
        // store.json: 101's sale ends in 2100, 102's ended in 2023.
        assertEquals(101, openComposeList(StoreTag.TIME_SALE, "3巻 80コイン", "坂の上の料理店", "星降る町の配達人"))
    }

    @Test
    fun theFreeComicsListShowsTheFreeVolumesTitles() {
        assertEquals(102, openComposeList(StoreTag.FREE_VOLUME, "1巻無料", "星降る町の配達人", "坂の上の料理店"))
    }

    private fun Activity.names(): List<String> {
        val list = findViewById<RecyclerView>(R.id.store_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).findViewById<TextView>(R.id.search_title_name).text.toString() }
    }

    @Test
    fun theUnpurchasedListIsNewestFirstAndDropsATitleOnceItsVolumesAreBought() {
        val open = { Robolectric.buildActivity(StoreListActivity::class.java, StoreListActivity.createIntent(context, StoreTag.UN_PURCHASED_UPDATED)).setup().get() }
        // 101's newest volume (5003) came out after 102's only one (5101).
        val before = open()
        assertEquals(listOf("星降る町の配達人", "坂の上の料理店"), await("rows") { before.names().takeIf { it.isNotEmpty() } })
        server.catalog.purchase(PurchaseVolumeRequest.newBuilder().setVolumeId(5101).build())
        val activity = open()
        await("102 dropped") { activity.names().takeIf { it == listOf("星降る町の配達人") } }

        val row = activity.findViewById<RecyclerView>(R.id.store_list).getChildAt(0)
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(101, shadowOf(activity).nextStartedActivity.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
    }
}
