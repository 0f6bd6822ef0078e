/*
 * Read-only ICarrier record of an operator name, a country code, an optional network code and a
 * SIM flag, all set by its constructor.
 */
package jp.obvanex.sdk.android.v2.device

class Carrier: ICarrier {
    override val carrierName: String
    override val mcc: String
    override val mnc: String?
    override val isSimAvailable: Boolean

    constructor(carrierName: String, mcc: String, mnc: String?, isSimAvailable: Boolean) {
        this.carrierName = carrierName
        this.mcc = mcc
        this.mnc = mnc
        this.isSimAvailable = isSimAvailable
    }
}
