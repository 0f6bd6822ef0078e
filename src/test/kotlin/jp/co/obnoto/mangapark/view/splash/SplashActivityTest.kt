/*
 * Launches the app the way the launcher does and follows where the splash screen goes, with the
 * stub server answering the start request. startServer binds a server, where port 0 lets the
 * system choose, and pointAppAt writes its loopback address into the API preferences. awaitOutcome
 * then idles the main looper until the splash starts an activity or shows a dialog. Tests cover
 * the first launch through the tutorial, a notice on a later launch, maintenance, and a retry
 * after the server was unreachable.
 */
package jp.co.obnoto.mangapark.view.splash

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.stub.StartData
import jp.co.obnoto.mangapark.stub.StartService
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

/** The start as Android runs it: the launcher intent -> SplashActivity -> the stub server on loopback. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Stays null until startServer runs, because the retry test starts the server only after
     * launch. tearDown closes it only if it was started.
     */
    private var server: ParkStubServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * data is the start answer the stub gives. Tests copy and alter it, as the maintenance test
     * does.
     */
    private fun startServer(data: StartData = StartData.load(), port: Int = 0) =
        ParkStubServer(port, StartService(data)).start().also { server = it }

    private fun pointAppAt(port: Int) {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, "127.0.0.1:$port").commit()
    }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun launchApp(): SplashActivity =
        launch(SplashActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    /** Idles the main looper until [activity] starts another Activity (returned) or shows a new dialog (null). */
    private fun awaitOutcome(activity: Activity, shown: Dialog? = null): Intent? {
        // nextStartedActivity takes the intent off the shadow's queue, so a later call only sees
        // newer starts. A dialog identical to shown is ignored, so a retry does not count the
        // dialog it just clicked. 400 × 25 ms is the 10 s named in the message.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog !== shown && dialog.isShowing) return null
            Thread.sleep(25)
        }
        throw AssertionError("the start went nowhere within 10 s")
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun firstLaunchGoesThroughTheTutorialToTheTop() {
        pointAppAt(startServer().port)
        val next = awaitOutcome(launchApp())!!
        assertEquals(FirstLaunchTutorialActivity::class.java.name, next.component!!.className)

        val tutorial = launch(FirstLaunchTutorialActivity::class.java, next)
        tutorial.findViewById<TextView>(R.id.tutorial_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tutorial.findViewById<TextView>(R.id.tutorial_finish).performClick()
        val top = awaitOutcome(tutorial)!!
        assertEquals(LegacyTopActivity::class.java.name, top.component!!.className)
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun laterLaunchShowsANoticeOnceThenGoesStraightToTheTop() {
        val server = startServer()
        pointAppAt(server.port)
        // The first launch's outcome, the tutorial, is consumed and not checked. Its only role is
        // to make the next launches later ones.
        awaitOutcome(launchApp())

        val second = launchApp()
        assertEquals(null, awaitOutcome(second))
        assertEquals(StartData.load().notices[0].message, latestDialog().message())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LegacyTopActivity::class.java.name, awaitOutcome(second)!!.component!!.className)

        // A third launch goes straight to the top, which shows the notice appeared only once. The
        // stub counts one start registration per launch, so three in all.
        val third = awaitOutcome(launchApp())!!
        assertEquals(LegacyTopActivity::class.java.name, third.component!!.className)
        assertEquals(3, server.start.registrations())
    }

    @Test
    fun maintenanceAnswerShowsTheMaintenanceTextAndClosingItEnds() {
        // Copies the stored answer with maintenance switched on and leaves the rest as on a normal
        // start.
        val data = StartData.load().let { it.copy(maintenance = it.maintenance.copy(active = true)) }
        pointAppAt(startServer(data).port)
        val activity = launchApp()
        assertEquals(null, awaitOutcome(activity))
        assertEquals(data.maintenance.title, latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(data.maintenance.message, latestDialog().message())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedRegistrationOffersRetryAndRetryRegistersAgain() {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the first start request is refused.
        val port = ServerSocket(0).use { it.localPort }
        pointAppAt(port)
        val splash = launchApp()
        assertEquals(null, awaitOutcome(splash))
        val server = startServer(port = port)
        // The channel may still be backing off from the refused connection: retry until it gets through.
        var next: Intent? = null
        for (attempt in 1..20) {
            val dialog = latestDialog()
            assertEquals(context.getString(R.string.start_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // A null outcome means another retry dialog appeared. The pause gives the connection
            // time before the next click, for up to 20 clicks.
            next = awaitOutcome(splash, dialog) ?: run { Thread.sleep(200); null }
            if (next != null) break
        }
        assertEquals(FirstLaunchTutorialActivity::class.java.name, next!!.component!!.className)
        // Only the attempt that got through reached the server, so the stub counts one
        // registration.
        assertEquals(1, server.start.registrations())
    }
}
