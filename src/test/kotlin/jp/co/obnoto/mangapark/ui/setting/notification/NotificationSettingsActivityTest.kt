/*
 * Launches NotificationSettingsActivity with ActivityScenario against a stub server and uses
 * Compose semantics to check that toggling a switch is stored for the device. Field initialisation
 * writes the server address and a fixed device id to preferences before the activity starts.
 */
package jp.co.obnoto.mangapark.ui.setting.notification

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notification settings as the settings top opens them: a switched kind is kept by the stub. */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
        // Writing the device id under DeviceRepository.KEY_DEVICE_ID lets the test look up the
        // same device on the stub.
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Each of up to 400 passes, 25 ms apart, idles both the main looper and the Compose rule
     * before checking.
     */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("not done within 10 s")
    }

    @Test
    fun aSwitchedSettingReachesTheServer() {
        ActivityScenario.launch<NotificationSettingsActivity>(NotificationSettingsActivity.createIntent(context)).use {
            // Waits for three toggleable nodes and then clicks the second, at index 1. The stub's
            // record for the device must end with only CAMPAIGN refused.
            await { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 3 }
            rule.onAllNodes(isToggleable())[1].performClick()
            val device = server.settings.device(DEVICE)
            // The record is fetched once, and its refusedNotifications is read again on every
            // pass.
            await { device.refusedNotifications.isNotEmpty() }
            assertEquals(setOf("CAMPAIGN"), device.refusedNotifications)
        }
    }

    private companion object {
        const val DEVICE = "device-notification"
    }
}
