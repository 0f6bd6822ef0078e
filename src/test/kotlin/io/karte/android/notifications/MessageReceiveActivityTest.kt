package io.karte.android.notifications

import android.app.Activity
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
    private val target = Intent().setComponent(ComponentName("jp.co.obnoto.mangapark", "jp.co.obnoto.mangapark.view.splash.SplashActivity"))

    private fun click(type: MessageType): Activity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MessageReceiveActivity::class.java)
            .putExtra(KarteMessage.EXTRA_TYPE, type.name)
            .putExtra(KarteMessage.EXTRA_TARGET, target)
        return Robolectric.buildActivity(MessageReceiveActivity::class.java, intent).create().get()
    }

    @Test
    fun tappedMessageStartsItsTargetAndFinishes() {
        val activity = click(MessageType.MESSAGE_OPEN)

        assertEquals(target.component, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ignoredMessageStartsNothingAndFinishes() {
        val activity = click(MessageType.MESSAGE_IGNORE)

        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
