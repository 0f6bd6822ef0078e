/*
 * Checks what the top shell does on start and resume beyond its pages, against a stub server that
 * keeps records per device. One field initializer writes the server address and DEVICE into
 * preferences. Another swaps the thread's uncaught-exception handler to collect failures, and
 * tearDown restores the original. The test counts the stub's notification registrations and the
 * registered purchase receivers across two pause-and-resume rounds.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Context
import android.os.Looper
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the shell does on start and resume besides its pages: re-register notifications, restore store purchases. */
@RunWith(RobolectricTestRunner::class)
class TopShellResumeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
    }

    private val uncaught = mutableListOf<Throwable>()
    /**
     * Collects exceptions thrown on this thread instead of letting them end the run, so the test
     * can assert that none occurred.
     */
    private val mainHandler = Thread.currentThread().uncaughtExceptionHandler.also {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught += e }
    }

    @After
    fun tearDown() {
        Thread.currentThread().uncaughtExceptionHandler = mainHandler
        server.close()
    }

    /** Play Billing's purchase listeners: one while the shell has asked the store for its purchases (unavailable here). */
    private fun storeListeners() =
        shadowOf(context).registeredReceivers.count { it.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED") }

    @Test
    fun startReRegistersTheNotificationSettingsAndEachResumeAsksTheStoreForPurchases() {
        val coins = server.wallet.coin()

        val controller = Robolectric.buildActivity(LegacyTopActivity::class.java, LegacyTopActivity.createIntent(context, null)).setup()
        repeat(400) {
            // return@repeat only ends the current round. Once the stub has a registration, the
            // remaining rounds do nothing.
            if (server.settings.device(DEVICE).notificationRegistrations > 0) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertEquals(1, server.settings.device(DEVICE).notificationRegistrations)
        assertEquals(1, storeListeners())

        repeat(2) {
            // Pausing must remove the purchase receiver and resuming must add it back, one each
            // time. Two rounds check that no receiver piles up.
            controller.pause()
            assertEquals(0, storeListeners())
            controller.resume()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, storeListeners())
        }
        assertEquals(emptyList<Throwable>(), uncaught)
        // Resuming does not register notifications again. Asking the store leaves the stub's coin
        // balance as it was.
        assertEquals(1, server.settings.device(DEVICE).notificationRegistrations)
        assertEquals(coins, server.wallet.coin())
    }

    private companion object {
        const val DEVICE = "device-shell"
    }
}
