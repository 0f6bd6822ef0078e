/*
 * Drives the profile registration screen through ActivityScenario against the stub server, which
 * records what each device registers. The field initializer starts the server and writes its
 * address and a fixed device id into preferences, so requests go there under DEVICE. open waits
 * until the sex choices are drawn, and show scrolls the list so the tag row is bound before it is
 * searched. find walks the window's views for a label. One test registers and reopens the screen
 * to see the saved choices; the other registers after a stop and restart.
 */
package jp.co.obnoto.mangapark.view.settings

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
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

    /**
     * Searches depth-first, in child order, for the first TextView whose text equals text exactly.
     * Returns null when no view matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * idleFor also moves the looper clock ahead 25 ms, so delayed tasks run as well. Together with
     * the 25 ms sleep, 400 rounds give the 10 s named in the message.
     */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("not done within 10 s")
    }

    private fun open(): Pair<ActivityScenario<LegacyRegistrationProfileActivity>, View> {
        val scenario = ActivityScenario.launch<LegacyRegistrationProfileActivity>(LegacyRegistrationProfileActivity.createIntent(context))
        lateinit var root: View
        scenario.onActivity { root = it.window.decorView }
        await { root.find("女性") != null }
        return scenario to root
    }

    /** Scrolls the list to [row] (0: sex and age, 1: the tags, below) and waits for [text]. */
    private fun ActivityScenario<LegacyRegistrationProfileActivity>.show(row: Int, root: View, text: String): View {
        // Rows that are off screen are not in the view tree. find would miss the tags until the
        // list has scrolled to them and bound them.
        onActivity { it.findViewById<RecyclerView>(R.id.registration_profile_recycler).scrollToPosition(row) }
        await { root.find(text) != null }
        return root.find(text)!!
    }

    @Test
    fun theChosenProfileReachesTheStubAndShowsOnReopening() {
        val (scenario, root) = open()
        (root.find("女性") as CompoundButton).performClick()
        (root.find("20代後半") as CompoundButton).performClick()
        (scenario.show(1, root, "恋愛") as CompoundButton).performClick()
        root.findViewById<View>(R.id.registration_profile_registration_button).performClick()
        val device = server.settings.device(DEVICE)
        // The stub records the device only once the request has arrived, so its state is polled
        // rather than read at once.
        await { device.registered }
        assertEquals(Sex.FEMALE, device.sex)
        assertEquals(Age.TWENTIES_LATER, device.age)
        assertEquals(setOf(2), device.tagIds)
        var finishing = false
        // finishing.also returns the value read in the previous round and only then asks the
        // activity again. A finish is therefore seen one round after it happens.
        await { scenario.state == Lifecycle.State.DESTROYED || finishing.also { scenario.onActivity { finishing = it.isFinishing } } }
        scenario.close()

        val (again, shown) = open()
        // A new scenario loads the profile afresh, so these checked states come from the first
        // registration.
        assertTrue((shown.find("女性") as CompoundButton).isChecked)
        assertTrue((shown.find("20代後半") as CompoundButton).isChecked)
        assertTrue(shown.find("プロフィール変更") != null)
        assertTrue((again.show(1, shown, "恋愛") as CompoundButton).isChecked)
        again.close()
    }

    @Test
    fun registeringAfterTheScreenWasStoppedStillReachesTheStub() {
        val (scenario, root) = open()
        // Moving to CREATED stops the activity and moving to RESUMED restarts it, both before any
        // choice is made.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        (root.find("女性") as CompoundButton).performClick()
        (root.find("20代後半") as CompoundButton).performClick()
        root.findViewById<View>(R.id.registration_profile_registration_button).performClick()
        var finishing = false
        await { scenario.state == Lifecycle.State.DESTROYED || finishing.also { scenario.onActivity { finishing = it.isFinishing } } }
        assertEquals(Sex.FEMALE, server.settings.device(DEVICE).sex)
        scenario.close()
    }

    private companion object {
        const val DEVICE = "device-profile"
    }
}
