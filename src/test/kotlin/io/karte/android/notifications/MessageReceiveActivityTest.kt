/*
 * Checks how a tapped message is routed. Each test builds the click intent, with the message type
 * and a wrapped target intent as extras, and hands it to either MessageReceiveActivity or
 * MessageReceiver. An open message must start the target and an ignored one must start nothing,
 * and the activity finishes in both cases.
 */
package io.karte.android.notifications

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import message.KarteMessage
import message.MessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** KARTE's part: a tapped notification's PendingIntent starts MessageReceiveActivity. */
@RunWith(RobolectricTestRunner::class)
class MessageReceiveActivityTest {
    /**
     * The target names the app's splash activity; only its component is compared.
     */
    private val target = Intent().setComponent(ComponentName("jp.co.obnoto.mangapark", "jp.co.obnoto.mangapark.view.splash.SplashActivity"))

    private fun clickIntent(type: MessageType, receiver: Class<*>) =
        Intent(ApplicationProvider.getApplicationContext(), receiver)
            .putExtra(KarteMessage.EXTRA_TYPE, type.name)
            .putExtra(KarteMessage.EXTRA_TARGET, target)

    /**
     * Only create is driven, so the assertions rely on what the activity has done by then.
     */
    private fun click(type: MessageType): Activity =
        Robolectric.buildActivity(MessageReceiveActivity::class.java, clickIntent(type, MessageReceiveActivity::class.java)).create().get()

    @Test
    fun tappedMessageStartsItsTargetAndFinishes() {
        val activity = click(MessageType.MESSAGE_OPEN)

        // nextStartedActivity takes the oldest started intent off Robolectric's queue.
        assertEquals(target.component, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ignoredMessageStartsNothingAndFinishes() {
        val activity = click(MessageType.MESSAGE_IGNORE)

        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun broadcastClickStartsItsTargetInANewTask() {
        val app = ApplicationProvider.getApplicationContext<Application>()

        MessageReceiver().onReceive(app, clickIntent(MessageType.MESSAGE_OPEN, MessageReceiver::class.java))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(target.component, started.component)
        // An activity started from an application context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
