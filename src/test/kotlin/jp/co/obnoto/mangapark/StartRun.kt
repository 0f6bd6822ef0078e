/*
 * Each screen gets up to 400 ticks of 25 ms, about 10 s. A newly started Activity ends the wait
 * and becomes the next screen, while a finishing Activity or a screen with no button to tap stops
 * the run. The run also stops after ten screens, or when a started class cannot be loaded.
 */
package jp.co.obnoto.mangapark

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the program (README, "Running the program"; not part of the test suite): launches the
 * launcher Activity against the API address setting (the standalone stub server by default),
 * prints what each screen and dialog shows, answers dialogs with their positive button, taps the
 * first button of a screen that waits, and follows each started Activity up to the top.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    /**
     * Walks depth first, in child order; Buttons are TextViews, so their labels appear too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    /**
     * A hidden Button yields null, so the search moves on to the next child.
     */
    private fun firstButton(view: View): Button? = when (view) {
        is Button -> view.takeIf { it.isShown }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstButton(view.getChildAt(it)) }
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The manifest must declare a launcher Activity, or the !! throws.
        var intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // This is kept across screens, so a dialog seen earlier is not answered twice.
        var shownDialog: Dialog? = null
        for (screen in 1..10) {
            // A class missing from the classpath ends the run with a note instead of an exception.
            val type = runCatching { Class.forName(intent.component!!.className) as Class<Activity> }.getOrNull()
                ?: return println("== ${intent.component!!.className} (not in the build)")
            // setup drives create, start and resume, and makes the window visible.
            val activity: Activity = Robolectric.buildActivity(type, intent).setup().get()
            println("== ${activity.javaClass.simpleName} ${intent.data ?: ""}")
            var next: Intent? = null
            for (tick in 1..400) {
                shadowOf(Looper.getMainLooper()).idle()
                // Reading the started intent also removes it from the queue.
                next = shadowOf(activity).nextStartedActivity
                if (next != null) break
                // Only AppCompat AlertDialogs are handled; any other dialog casts to null.
                val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
                if (dialog != null && dialog !== shownDialog && dialog.isShowing) {
                    shownDialog = dialog
                    println("dialog: ${texts(dialog.window!!.decorView).joinToString(" | ")}")
                    // A dialog with no positive button is printed but left open.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                } else if (activity.isFinishing) {
                    break
                } else if (tick % 40 == 0) {
                    val button = firstButton(activity.window.decorView) ?: break
                    println("shows: ${texts(activity.window.decorView).joinToString(" | ")}")
                    println("taps: ${button.text}")
                    button.performClick()
                }
                Thread.sleep(25)
            }
            // With no next screen, the run prints the final state and stops.
            if (next == null) {
                println("shows: ${texts(activity.window.decorView).joinToString(" | ")}")
                return
            }
            intent = next
        }
    }
}
