/*
 * Checks that rewarded-video adapters, which FullscreenAdAdapter creates by class name, fail to
 * load with the expected MoPubErrorCode. The shared listener records the failure code, and any
 * successful load fails the test. Each test loads once and then checks the recorded code.
 */
package com.mopub.mobileads

import android.app.Activity
import android.os.Looper
import com.mopub.common.OnNetworkInitializationFinishedListener
import jp.lorlevik.mediation.mopub.LorlevikRewardedVideoCustomEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MoPub's part: it creates each network's custom event by class name and asks it to load. */
@RunWith(RobolectricTestRunner::class)
class AdapterNoFillTest {
    /**
     * setup runs create, start and resume, which gives the adapters a live Activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var failure: MoPubErrorCode? = null
    private val loadListener = object : AdLifecycleListener.LoadListener {
        override fun onAdLoaded() = throw AssertionError("no network here has an ad")
        override fun onAdLoadFailed(errorCode: MoPubErrorCode) {
            failure = errorCode
        }
    }

    private fun load(className: String, extras: Map<String, String>) {
        val adData = AdData.Builder().adUnit("unit-1").broadcastIdentifier(1L).isRewarded(true).extras(extras).build()
        FullscreenAdAdapter(activity, className, adData).load(loadListener)
        // Idling runs whatever the load posted to the main looper, so the callback has fired
        // before the assertion reads failure.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fiveRewardedVideoReportsNoFill() {
        // The network is initialised with an app id first, and its listener asserts that
        // initialisation succeeded.
        FiveAdapterConfiguration().initializeNetwork(activity, mapOf(FiveAdapterConfiguration.FIVE_APP_ID_KEY to "app-1"),
            OnNetworkInitializationFinishedListener { _, code -> assertEquals(MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS, code) })
        shadowOf(Looper.getMainLooper()).idle()

        load(FiveRewardedVideo::class.java.name, mapOf(FiveAdapterConfiguration.FIVE_SLOT_ID_KEY to "slot-1"))

        assertEquals(MoPubErrorCode.NO_FILL, failure)
    }

    @Test
    fun lorlevikRewardedVideoReportsNoFill() {
        load(LorlevikRewardedVideoCustomEvent::class.java.name, mapOf("groupID" to "1000", "unitID" to "2000"))

        // This adapter reports NETWORK_NO_FILL, where FiveRewardedVideo reports NO_FILL.
        assertEquals(MoPubErrorCode.NETWORK_NO_FILL, failure)
    }

    @Test
    fun lorlevikRewardedVideoWithoutUnitIdsIsAConfigurationError() {
        // Without unitID, the load fails as a configuration error rather than as no fill.
        load(LorlevikRewardedVideoCustomEvent::class.java.name, mapOf("groupID" to "1000"))

        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, failure)
    }
}
