package jp.co.obnoto.mangapark.view.settings

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import qd.Age
import qd.Sex

/** The profile screen as settings and the viewer open it: a chosen sex, age and tag reach the stub. */
@RunWith(RobolectricTestRunner::class)
class LegacyRegistrationProfileActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
    }

    @After
    fun tearDown() = server.close()

    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("not done within 10 s")
    }

    @Test
    fun theChosenProfileIsRegistered() {
        val scenario = ActivityScenario.launch<LegacyRegistrationProfileActivity>(LegacyRegistrationProfileActivity.createIntent(context))
        lateinit var root: View
        scenario.onActivity { root = it.window.decorView }
        await { root.find("恋愛") != null }
        (root.find("女性") as CompoundButton).performClick()
        (root.find("20代後半") as CompoundButton).performClick()
        (root.find("恋愛") as CompoundButton).performClick()
        root.findViewById<View>(R.id.registration_profile_registration_button).performClick()
        val device = server.settings.device(DEVICE)
        await { device.registered }
        assertEquals(Sex.FEMALE, device.sex)
        assertEquals(Age.TWENTIES_LATER, device.age)
        assertEquals(setOf(2), device.tagIds)
        await { scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED }
        assertTrue(device.registered)
    }

    private companion object {
        const val DEVICE = "device-profile"
    }
}
