/*
 * Plain IBuild implementation whose four read-only properties are assigned once by the secondary
 * constructor from the values passed to it.
 */
package jp.obvanex.sdk.android.v2.device

class Build: IBuild {
    override val deviceBrand: String
    override val osVersion: String
    override val language: String
    override val deviceName: String

    constructor(deviceBrand: String, osVersion: String, language: String, deviceName: String) {
        this.deviceBrand = deviceBrand
        this.osVersion = osVersion
        this.language = language
        this.deviceName = deviceName
    }
}
