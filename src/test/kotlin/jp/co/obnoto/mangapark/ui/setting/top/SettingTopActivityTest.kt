/*
 * Drives the settings top screen through Robolectric and a Compose test rule, with a stub server
 * in place of the API. setUp starts the server, then writes its address and a fixed device id into
 * shared preferences before any activity launches, so the screen's calls reach the stub under that
 * device. Each test opens the activity and polls with awaitText until the expected row text
 * appears. It then clicks and checks either the activity the click started or the device settings
 * the stub recorded. tearDown closes every scenario that was opened and then stops the server.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import api.proto.account.ImageQualityValue
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.settings.LegacyHowToUseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings top as the drawer opens it: SettingTopActivity -> view model -> the stub server. */
@RunWith(RobolectricTestRunner::class)
class SettingTopActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer
    /**
     * Every launched scenario in launch order. The image-quality test closes index 0 itself and
     * removes it, so tearDown only closes what is still open.
     */
    private val scenarios = mutableListOf<ActivityScenario<SettingTopActivity>>()

    @Before
    fun setUp() {
        server = ParkStubServer().start()
        // commit writes synchronously, so the address and device id are stored before open()
        // launches the screen.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
    }

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        server.close()
    }

    private fun open() = ActivityScenario.launch<SettingTopActivity>(SettingTopActivity.createIntent(context))
        .also { scenarios += it }

    /** Idles the app until [text] shows (the stub answers on other threads). */
    private fun awaitText(text: String) {
        // 400 tries with a 25 ms sleep each give the roughly 10 s named in the error. Each try
        // drains the main looper, waits for Compose to go idle, then looks for the node.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            // assertExists throws while the node is missing, and runCatching turns that into
            // another try instead of a failure.
            if (runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess) return
            Thread.sleep(25)
        }
        throw AssertionError("\"$text\" did not show within 10 s")
    }

    /** Clicks the row titled [text], scrolling the settings list to it once the rows have loaded. */
    private fun clickRow(text: String) {
        // Waits on the first row so the list exists before scrolling. performScrollToNode on the
        // scrollable node brings rows below the visible area into composition, where
        // onNodeWithText can find them.
        awaitText(SettingTopActivityTest.FIRST_ROW)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    private fun click(text: String) {
        awaitText(text)
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun showsTheRowsAndARowOpensItsScreen() {
        val scenario = open()
        awaitText("新規登録・ログイン")
        clickRow("使い方")
        scenario.onActivity {
            // The shadow records the intent the row click started, so the test checks the target
            // class without that screen running.
            assertEquals(LegacyHowToUseActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aChangedImageQualityIsKeptOnReopening() {
        open()
        clickRow("画質")
        click("低画質")
        // The choice reaches the stub asynchronously, so this polls the device's stored quality up
        // to 400 times. If it never changes, the assert below fails.
        repeat(400) {
            if (server.settings.device(DEVICE).imageQuality == ImageQualityValue.LOW) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertEquals(ImageQualityValue.LOW, server.settings.device(DEVICE).imageQuality)
        // Closes the first screen so the check after reopening sees a new activity, not the one
        // that made the change.
        scenarios.removeAt(0).close()

        open()
        clickRow("画質")
        // The selected option is shown with a check-mark prefix, so this text shows that the new
        // screen reflects the stored choice.
        awaitText("✓ 低画質")
    }

    @Test
    fun logoutShowsItsCompletionAndReturnsToTheSignedOutRows() {
        // Gives the stub's device an email before launch, so the screen starts in the signed-in
        // state that offers logout.
        server.settings.device(DEVICE).email = "reader@example.com"
        open()
        clickRow("ログアウト")
        awaitText("ログアウトしました")
        click("OK")
        awaitText("新規登録・ログイン")
        rule.onNodeWithText("ログアウトしました").assertDoesNotExist()
        // Logout must clear the email the stub holds for this device.
        assertEquals(null, server.settings.device(DEVICE).email)
    }

    private companion object {
        /**
         * The id written to preferences, and the key under which the stub keeps this device's
         * settings.
         */
        const val DEVICE = "device-settings"
        const val FIRST_ROW = "プロフィール登録"
    }
}
