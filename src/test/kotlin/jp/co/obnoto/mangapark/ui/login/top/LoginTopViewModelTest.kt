/*
 * Signs in through LoginTopViewModel against the stub server. A wrong password must post the error
 * dialog event and leave the stub's device without an email. The right one must post a completion
 * message, then navigation home, and record the email on the device. Events are collected through
 * one-shot wrappers, and the test polls the main looper until the expected number arrive.
 */
package jp.co.obnoto.mangapark.ui.login.top

import android.content.Context
import android.os.Looper
import auth.LoginUseCase
import auth.RegisterEmailUseCase
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signing in against the stub's accounts: the password is checked, the device is signed in on success. */
@RunWith(RobolectricTestRunner::class)
class LoginTopViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start()
    private val client = ApiClient(server.address)
    /**
     * The device id is committed before the repositories are built, so the stub's settings for
     * DEVICE are the ones sign-in changes.
     */
    private val repository = context.getSharedPreferences("login-test", Context.MODE_PRIVATE).let {
        it.edit().putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
        AccountRepository(client, DeviceRepository(client, it, "1.0"))
    }

    @After
    fun tearDown() {
        client.shutdown()
        server.close()
    }

    /**
     * Up to 400 rounds 25 ms apart, about ten seconds, idling the main looper so answers posted
     * from the client reach the observer.
     */
    private fun awaitUntil(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("no answer within 10 s")
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneSignsIn() {
        val viewModel = LoginTopViewModel(LoginUseCase(repository), RegisterEmailUseCase(repository))
        val events = mutableListOf<LoginTopEvent>()
        viewModel.event.observeForever { event -> event.getContentIfNotHandled()?.let { events += it } }
        viewModel.setLoginEmail("reader@example.com")

        viewModel.setLoginPassword("wrong-password")
        viewModel.login()
        awaitUntil { events.isNotEmpty() }
        assertEquals(listOf<LoginTopEvent>(LoginTopEvent.ShowDialog(R.string.login_error_title, R.string.login_error_message)), events)
        // A refused sign-in attaches no email to the device.
        assertEquals(null, server.settings.device(DEVICE).email)

        // Cleared so the second wait counts only events from the second sign-in.
        events.clear()
        viewModel.setLoginPassword("park-pass-1")
        viewModel.login()
        awaitUntil { events.size == 2 }
        // Order matters: the completion message comes before navigation.
        assertEquals(listOf(LoginTopEvent.ShowMessage(R.string.completed), LoginTopEvent.NavigateToHome), events)
        assertEquals("reader@example.com", server.settings.device(DEVICE).email)
    }

    private companion object {
        /**
         * Kept apart from the password test's device id, so their stub settings do not mix.
         */
        const val DEVICE = "device-login"
    }
}
