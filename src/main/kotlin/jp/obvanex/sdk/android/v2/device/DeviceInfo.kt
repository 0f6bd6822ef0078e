/*
 * Contracts that describe the device: build, carrier, display and audio port. Display is a ready
 * value holder, and the enums name the connection and OS types.
 */
package jp.obvanex.sdk.android.v2.device

/** Build and locale fields of the device. */
interface IBuild {
    val deviceBrand: String
    val osVersion: String
    val language: String
    val deviceName: String
}

interface ICarrier {
    val carrierName: String
    val mcc: String
    /**
     * Only mnc may be null; the carrier name and mcc are always strings.
     */
    val mnc: String?
    val isSimAvailable: Boolean
}

/** Size in pixels and the density factor of the default display. */
interface IDisplay {
    val width: Int
    val height: Int
    val density: Float
}

class Display(override val width: Int, override val height: Int, override val density: Float) : IDisplay

/** An audio output port. */
interface IAudio {
    val value: String
}

enum class NetworkConnectionType { None, Wifi, Cellular }

enum class OsType { android }
