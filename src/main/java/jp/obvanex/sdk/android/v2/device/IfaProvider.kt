/*
 * Fetches the Google Play Services advertising ID on a background thread started from the
 * constructor, then stores it in ifa. The constructor returns before the lookup finishes, so ifa
 * holds its initial value until the thread assigns it. It keeps that value for good if tracking is
 * limited, the ID is null or empty, or the lookup throws. Every listed failure is logged and
 * swallowed.
 */
package jp.obvanex.sdk.android.v2.device

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.io.IOException

import jp.obvanex.sdk.android.v2.IContextWrapper
import jp.obvanex.sdk.android.v2.Logger

class IfaProvider(contextWrapper: IContextWrapper) {
    var ifa: String = ""

    init {
        // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, so it
        // runs on its own thread.
        Thread {
            try {
                val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextWrapper.getContext())
                // When the user has limited ad tracking, ifa is left unset.
                if (idInfo != null && !idInfo.isLimitAdTrackingEnabled) {
                    val ifa = idInfo.id;
                    // Assure if ifa is valid
                    if (ifa != null && !ifa.isEmpty()) {
                        this.ifa = ifa
                    }
                }
            } catch (e: IOException) {
                Logger.logError("Failed to get AdvertisingIdInfo.", e)
            } catch (e: GooglePlayServicesNotAvailableException) {
                Logger.logError("Failed to get AdvertisingIdInfo.", e)
            } catch (e: IllegalStateException) {
                Logger.logError("Failed to get AdvertisingIdInfo.", e)
            } catch (e: GooglePlayServicesRepairableException) {
                Logger.logError("Failed to get AdvertisingIdInfo.", e)
            } catch (e: VerifyError) {
                // VerifyError is logged as a message only, without the throwable.
                Logger.log("Failed to get AdvertisingIdInfo. Exception: VerifyError")
            } catch (e: NullPointerException) {
                Logger.logError("Failed to get AdvertisingIdInfo.", e)
            }
        }.start()
    }
}
