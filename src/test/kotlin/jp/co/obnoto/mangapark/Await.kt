/*
 * Polls a probe from the test thread, running queued main-looper work before each check.
 */
package jp.co.obnoto.mangapark

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [probe] answers, for up to 10 s; the screen tests' one wait. */
fun <T> await(what: String, probe: () -> T?): T {
    // 400 rounds of 25 ms each come to about 10 s.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("no $what within 10 s")
}
