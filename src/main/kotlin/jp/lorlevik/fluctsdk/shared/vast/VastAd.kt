/*
 * Holds a parsed ad's error URIs and its offset trackings keyed by event; an unknown event yields
 * an empty list, never null.
 */
package jp.lorlevik.fluctsdk.shared.vast

import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking

/** One parsed VAST ad: its error URIs and its offset tracking events by event name. */
class VastAd(
    @JvmField val errors: List<String>,
    private val offsetTrackings: Map<String, List<VastHasOffsetTracking>>,
) {
    fun getOffsetTrackingEventUris(event: String): List<VastHasOffsetTracking> = offsetTrackings[event].orEmpty()
}
