/*
 * Example: noFill carries 10200, inside the load range, while alreadyShown carries 20200, inside
 * the show range.
 */
package jp.obvanex.sdk.android.v2.errorcode

/**
 * Why a load or a show failed. Codes 10000-19999 are load errors and 20000-29999 show errors
 * (FullScreenAd routes them to the load or the show callback by that range).
 */
enum class ErrorCode(val code: Int) {
    noNetwork(10100),
    noFill(10200),
    zoneNotFound(10300),
    unsupportedOsVer(10400),
    notReadyYet(20100),
    alreadyShown(20200),
}
