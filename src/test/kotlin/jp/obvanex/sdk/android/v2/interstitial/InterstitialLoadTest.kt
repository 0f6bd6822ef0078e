/*
 * Creates interstitials through the SDK's public entry point and records what reaches the load and
 * show callbacks. create idles the main looper after Interstitial.create, so callbacks posted
 * there have run before the test asserts. Every success callback throws, so a test can pass only
 * on failures with their error codes.
 */
package jp.obvanex.sdk.android.v2.interstitial

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import jp.obvanex.sdk.android.v2.request.MaioRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part: it creates an interstitial for a zone and waits for the load callback. */
@RunWith(RobolectricTestRunner::class)
class InterstitialLoadTest {
    /**
     * Pairs each failed interstitial with its code, so a test can check both which ad failed and
     * why.
     */
    private val failures = mutableListOf<Pair<Interstitial, Int>>()
    private val callback = object : IInterstitialLoadCallback {
        override fun loaded(ad: Interstitial) = throw AssertionError("there is no ad to load")
        override fun failed(ad: Interstitial, errorCode: Int) {
            failures += ad to errorCode
        }
    }

    private fun create(zoneId: String): Interstitial {
        val interstitial = Interstitial.create(MaioRequest(zoneId, false, ""), ApplicationProvider.getApplicationContext(), callback)
        shadowOf(Looper.getMainLooper()).idle()
        return interstitial
    }

    @Test
    fun loadErrorReachesTheClientWithItsInterstitial() {
        val interstitial = create("zone-1")

        // zone-1 fails once with noFill. The failure is reported against the very instance create
        // returned.
        assertEquals(listOf(ErrorCode.noFill.code), failures.map { it.second })
        assertSame(interstitial, failures.single().first)
    }

    @Test
    fun emptyZoneFailsTheLoadAndAnEarlyShowFailsTheShow() {
        // An empty zone id fails the load with zoneNotFound. Showing the ad then fails with
        // notReadyYet, through the show callback rather than the load one.
        val interstitial = create("")
        val showFailures = mutableListOf<Int>()
        interstitial.show(ApplicationProvider.getApplicationContext(), object : IInterstitialShowCallback {
            override fun opened(ad: Interstitial) = throw AssertionError("nothing was loaded")
            override fun closed(ad: Interstitial) = throw AssertionError("nothing was opened")
            override fun clicked(ad: Interstitial) = throw AssertionError("nothing was opened")
            override fun failed(ad: Interstitial, errorCode: Int) {
                showFailures += errorCode
            }
        })

        assertEquals(listOf(ErrorCode.zoneNotFound.code), failures.map { it.second })
        assertEquals(listOf(ErrorCode.notReadyYet.code), showFailures)
    }
}
