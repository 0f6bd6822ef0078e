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
    @Test
    fun loadErrorReachesTheClientWithItsInterstitial() {
        val failures = mutableListOf<Pair<Interstitial, Int>>()
        val callback = object : IInterstitialLoadCallback {
            override fun loaded(ad: Interstitial) = throw AssertionError("there is no ad to load")
            override fun failed(ad: Interstitial, errorCode: Int) {
                failures += ad to errorCode
            }
        }

        val interstitial = Interstitial.create(MaioRequest("zone-1", false, ""), ApplicationProvider.getApplicationContext(), callback)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(ErrorCode.noFill.code), failures.map { it.second })
        assertSame(interstitial, failures.single().first)
    }
}
