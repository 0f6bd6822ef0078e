/*
 * Drives the password-change view model against the stub server. A wrong current password must set
 * an error in the state and post no message. The right one must post Sent, after which only the
 * new password signs in. The repository is built over preferences holding a fixed device id, so
 * the stub's settings for that device can be preset before any call.
 */
package jp.co.obnoto.mangapark.ui.login.change.password

import android.content.Context
import android.os.Looper
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import usecase.UpdatePasswordUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult

/** The password change against the stub's accounts: the current password is checked first. */
@RunWith(RobolectricTestRunner::class)
class LoginChangePasswordViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built and closed in tearDown after each test.
     */
    private val server = ParkStubServer().start()
    private val client = ApiClient(server.address)

    @After
    fun tearDown() {
        client.shutdown()
        server.close()
    }

    /**
     * The device id is committed synchronously before the repositories are built, so it is stored
     * before any call uses them.
     */
    private val repository = context.getSharedPreferences("password-test", Context.MODE_PRIVATE).let {
        it.edit().putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
        AccountRepository(client, DeviceRepository(client, it, "1.0"))
    }

    private fun viewModel() = LoginChangePasswordViewModel(UpdatePasswordUseCase(repository))

    /**
     * Up to 400 rounds 25 ms apart, about ten seconds, idling the main looper each time so answers
     * posted from the client reach the view model's observers.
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
    fun aWrongCurrentPasswordStaysOnTheFormAndTheRightOneChangesIt() {
        // Gives the stub's device an email; the sign-in checks at the end use the same one.
        server.settings.device(DEVICE).email = "reader@example.com"
        val viewModel = viewModel()
        val messages = mutableListOf<PasswordChangeMessage>()
        // getContentIfNotHandled hands each event over once, so messages holds only new events.
        viewModel.result.observeForever { event -> event.getContentIfNotHandled()?.let { messages += it } }

        viewModel.setCurrentPassword("not-the-password")
        viewModel.setNewPassword("new-pass-22")
        viewModel.submit()
        awaitUntil { viewModel.state.value.error != null }
        assertEquals(LoginChangePasswordState.Error.INCORRECT_CURRENT_PASSWORD, viewModel.state.value.error)

        // The new password set earlier stays; only the current password changes before the second
        // submit.
        viewModel.setCurrentPassword("park-pass-1")
        viewModel.submit()
        awaitUntil { messages.isNotEmpty() }
        assertEquals(listOf<PasswordChangeMessage>(PasswordChangeMessage.Sent), messages)
        // After the change the new password signs in and the old one is refused.
        assertTrue(runBlocking { repository.login("reader@example.com", "new-pass-22") } is ApiResult.Success)
        assertTrue(runBlocking { repository.login("reader@example.com", "park-pass-1") } is ApiResult.Failure)
    }

    private companion object {
        /**
         * Differs from the other login test's device id, so their stub settings stay apart.
         */
        const val DEVICE = "device-password"
    }
}
