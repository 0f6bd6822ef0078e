/*
 * Aggregates build, display, carrier, advertising ID, audio output and network data into one
 * object. The init block copies the build and display values into flat properties and fixes osType
 * to android, while carrier, ifa, audio and network are kept as passed. toString renders all of it
 * as a newline-separated report.
 */
package jp.obvanex.sdk.android.v2.device

class Device (
    build: IBuild,
    val carrier: Array<ICarrier>,
    display: IDisplay,
    val ifa: String,
    val audio: Array<IAudio>,
    val network: NetworkConnectionType
) {
    val deviceName: String
    val deviceBrand: String
    val osVersion: String
    val language: String

    val displayWidth: Int
    val displayHeight: Int
    val displayDensity: Float

    val osType: OsType

    /**
     * Reads carrier[0], so the carrier array must hold at least one element or this throws.
     */
    override fun toString(): String {
        val deviceName = "deviceBrand='" + this.deviceBrand + '\'' +
                "\nosVersion=" + this.osVersion +
                "\nlanguage=" + this.language +
                "\nifa=" + this.ifa +
                "\ncarrierName=" + this.carrier[0].carrierName +
                "\nmcc=" + this.carrier[0].mcc +
                "\nmnc=" + this.carrier[0].mnc +
                "\ndisplayWidth=" + this.displayWidth +
                "\ndisplayHeight=" + this.displayHeight +
                "\ndisplayResolution=" + this.displayDensity +
                "\naudioPorts=" + this.audio.joinToString(",") {
                    it.value
                } +
                "\nnetworkConnectionType=" + this.network +
                "\nosType=" + this.osType +
                "\n"

        return "DEVICE \n\n" + deviceName
    }

    /**
     * Although it is declared after toString, this block runs during construction, so every val is
     * assigned before toString can be called.
     */
    init {
        this.deviceName = build.deviceName
        this.deviceBrand = build.deviceBrand
        this.osVersion = build.osVersion
        this.language = build.language

        this.displayWidth = display.width
        this.displayHeight = display.height
        this.displayDensity = display.density

        this.osType = OsType.android
    }
}
