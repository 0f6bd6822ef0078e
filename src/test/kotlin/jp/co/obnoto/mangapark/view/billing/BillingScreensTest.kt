/*
 * Launches billing-related screens with Robolectric against a stub server whose wallet and catalog
 * the tests read and change directly. The coin shop and subscription restore must answer with the
 * unsupported-store toast while the wallet stays the same. The coin log is checked against wallet
 * movements. Rewards are opened from a reward event through ActionRouter, as the app routes one,
 * and must pay out only once. A dynamic-link intent must start the shell and finish. texts()
 * forces a layout before walking, so a RecyclerView has its child rows.
 */
package jp.co.obnoto.mangapark.view.billing

import jp.co.obnoto.mangapark.await
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.coinlog.CoinLogActivity
import jp.co.obnoto.mangapark.ui.firebase.dynamic_links.FirebaseDynamicLinksReceiverActivity
import jp.co.obnoto.mangapark.ui.reward.detail.RewardDetailActivity
import jp.co.obnoto.mangapark.ui.reward.top.RewardTopActivity
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import launch.LaunchType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The coin shop, the coin log, the rewards, the subscription list and a dynamic link, as the app starts them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BillingScreensTest {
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

    /**
     * Measures and lays out the view at 1080 by 4000 px so a RecyclerView binds its rows, then
     * collects the texts of shown TextViews depth-first.
     */
    private fun View.texts(): List<String> {
        measure(0, 0)
        layout(0, 0, 1080, 4000)
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(this)
        return out
    }

    /**
     * Null when no toast was shown. It reads the message from the toast root's first child, the
     * layout ToasterTest checks.
     */
    private fun latestToast(): String? =
        ShadowToast.getLatestToast()?.let { ((it.view as ViewGroup).getChildAt(0) as TextView).text.toString() }

    @Test
    fun shopListsTheItemsAndAPurchaseEndsInBillingUnavailableWithNoCoinsAdded() {
        // The whole coin value before the purchase, compared at the end.
        val before = server.wallet.coin()
        val activity = Robolectric.buildActivity(BillingActivity::class.java, BillingActivity.createIntent(context)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)

        // Waits for one item label, then checks the rest once the list is bound.
        val texts = await("coin items") { list.texts().takeIf { it.contains("120コイン ¥120") } }
        assertTrue(texts.containsAll(listOf("120コイン ¥100 本日限り", "610コイン ¥610", "1220コイン ¥1,220")))

        // Items are plain TextView children of the list, matched by their full label.
        val item = (0 until list.childCount).map { list.getChildAt(it) }.first { (it as? TextView)?.text == "610コイン ¥610" }
        // The count before the click lets the test require exactly one new toast.
        val shown = ShadowToast.shownToastCount()
        item.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(shown + 1, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.store_features_not_supported_on_your_device), latestToast())
        assertEquals(before, server.wallet.coin())
    }

    @Test
    fun coinLogListsTheHistoryWithTheWalletsMovements() {
        // Adds a bonus of 7 so that the newest log entry is this movement.
        server.wallet.addBonus(7)
        val activity = Robolectric.buildActivity(CoinLogActivity::class.java, CoinLogActivity.createIntent(context)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.catalog_list)

        // Texts alternate between an amount and a date, so eight texts mean four entries.
        val texts = await("coin log") { list.texts().takeIf { it.size >= 8 } }

        // Even indexes are the amounts, newest first: the 7 just added, followed by the stub's own
        // history.
        assertEquals(listOf("7", "-30", "500", "20"), texts.filterIndexed { i, _ -> i % 2 == 0 })
        // The last text is the final entry's date.
        assertEquals("2025/12/01", texts.last())
    }

    /**
     * A REWARD event carrying rewardId as its fifth argument, with the other fields empty, zero or
     * NONE.
     */
    private fun rewardEvent(rewardId: Int) = Event(
        1, EventType.REWARD, "", "", rewardId, 0, 0, 0, "", UpdateDay.NONE, 0, TitleGenre.NONE, 0L, 0L, ""
    )

    private fun openRewardFromEvent(): Activity {
        // A bare host activity gives ActionRouter something to start from. Its recorded start is
        // then launched as the real reward top.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ActionRouter(host).route(rewardEvent(1))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(RewardTopActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(RewardTopActivity::class.java, intent).setup().get()
    }

    @Test
    fun aRewardIsReceivedOnce() {
        // Only the bonus part is tracked, because the reward is expected to add bonus coins.
        val bonus = server.wallet.coin().bonus

        val first = openRewardFromEvent()
        // On the first open, the reward top moves on to the detail by itself, and the stub adds 10
        // to the bonus.
        val detail = await("reward detail") { shadowOf(first).nextStartedActivity }
        assertEquals(RewardDetailActivity::class.java.name, detail.component?.className)
        assertEquals(bonus + 10, server.wallet.coin().bonus)

        val second = openRewardFromEvent()
        await("reward list") { second.findViewById<RecyclerView>(R.id.catalog_list).texts().takeIf { it.isNotEmpty() } }
        // Twenty idle-and-sleep rounds, 500 ms of sleeps in all, give time for a second receipt to
        // show up before the test asserts that none happened.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        // No detail opens and the bonus is still only 10 higher, so the reward was received once.
        assertNull(shadowOf(second).nextStartedActivity)
        assertEquals(bonus + 10, server.wallet.coin().bonus)
    }

    @Test
    fun theRewardTopsButtonOpensThePageAboutRewards() {
        val rewards = Robolectric.buildActivity(RewardTopActivity::class.java, RewardTopActivity.createIntent(context, null)).setup().get()
        rewards.findViewById<View>(R.id.reward_about).performClick()
        val page = shadowOf(rewards).nextStartedActivity
        assertEquals(CustomWebViewActivity::class.java.name, page.component?.className)
        // The about button starts the web view with the reward page's address as its url extra.
        assertEquals("https://comic-reader.example/webview/reward", page.getStringExtra("url"))
    }

    @Test
    fun aDynamicLinkOpensTheShell() {
        // A view intent aimed at the receiver activity, as the system would deliver the link.
        val link = Uri.parse("https://mangapark.page.link/?link=mangapark://top")
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, link)
            .setClass(context, FirebaseDynamicLinksReceiverActivity::class.java)
        val activity = Robolectric.buildActivity(FirebaseDynamicLinksReceiverActivity::class.java, intent).setup().get()

        val started = await("shell") { shadowOf(activity).nextStartedActivity }

        assertEquals(LegacyTopActivity::class.java.name, started.component?.className)
        assertEquals(LaunchType.FIREBASE_DYNAMIC_LINKS, started.getSerializableExtra("LaunchType"))
        // The receiver finishes after handing off to the shell.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun subscriptionListShowsTheStubsStateAndRestoreAnswersUnavailableWithNothingGranted() {
        val coins = server.wallet.coin()
        val activity = Robolectric.buildActivity(SubscriptionListActivity::class.java, SubscriptionListActivity.createIntent(context)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)

        val texts = await("magazines") { list.texts().takeIf { it.contains("月刊ラボ") } }
        assertTrue(texts.containsAll(listOf("週刊パーク", "月額¥480", "購読する", "月刊ラボ", "購読中", "読む")))
        // One magazine from the stub must be left out of the list.
        assertTrue("休刊中の別冊" !in texts)

        val shown = ShadowToast.shownToastCount()
        // The restore button is inside the list, so it is found from the list view.
        list.findViewById<View>(R.id.subscription_restore).performClick()
        await("restore answer") { ShadowToast.shownToastCount().takeIf { it > shown } }
        assertEquals(activity.getString(R.string.store_features_not_supported_on_your_device), latestToast())
        assertEquals(coins, server.wallet.coin())
        // The rows' subscription states are unchanged after the unavailable restore.
        assertTrue(list.texts().containsAll(listOf("購読する", "購読中")))
    }
}
