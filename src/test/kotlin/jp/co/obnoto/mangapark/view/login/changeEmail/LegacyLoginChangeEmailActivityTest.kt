/*
 * Runs the e-mail change screen in an ActivityScenario against a stub server. The field
 * initialiser stores the server address and a fixed device id before anything starts. The test
 * sets the stub device's address to OLD, enters NEW and saves. It then waits for the stub record
 * to change and for the completion fragment to replace the form in the container.
 */
package jp.co.obnoto.mangapark.view.login.changeEmail

import android.content.Context
import android.os.Looper
import android.widget.EditText
import androidx.test.core.app.ActivityScenario
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The e-mail change as the settings top opens it: the account moves to the new address. */
@RunWith(RobolectricTestRunner::class)
class LegacyLoginChangeEmailActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
        // The device id in AppModule's preferences is what identifies this device to the stub, so
        // the record read below is the one the requests change.
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Each round advances the main looper clock 25 ms, so delayed posts also run, then sleeps 25
     * ms for background work. 400 rounds is about 10 s.
     */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("not done within 10 s")
    }

    @Test
    fun theNewAddressReplacesTheOld() {
        // The stub's record object; its email field is read directly to see what the server
        // stored.
        val device = server.settings.device(DEVICE)
        device.email = OLD
        val intent = LegacyLoginChangeEmailActivity.createIntent(context, OLD)
        // use closes the scenario when the block ends, even if an assertion fails.
        ActivityScenario.launch<LegacyLoginChangeEmailActivity>(intent).use { scenario ->
            scenario.onActivity {
                it.findViewById<EditText>(R.id.change_email_input).setText(NEW)
                it.findViewById<android.view.View>(R.id.change_email_save).performClick()
            }
            // The server-side change is awaited first, then the screen that follows it.
            await { device.email == NEW }
            var shown: Any? = null
            // The fragment is read inside onActivity, on the activity's thread, and the type check
            // runs afterwards on the captured value.
            await { scenario.onActivity { shown = it.supportFragmentManager.findFragmentById(R.id.container) }; shown is LegacyLoginChangeEmailCompleteFragment }
        }
        assertEquals(NEW, device.email)
    }

    private companion object {
        const val DEVICE = "device-email"
        const val OLD = "reader@example.com"
        /**
         * Both addresses use the reserved example.com domain.
         */
        const val NEW = "reader2@example.com"
    }
}
