/*
 * Reads the network operator name and numeric code from TelephonyManager at construction and
 * exposes them as a single-element ICarrier array.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.telephony.TelephonyManager

import jp.obvanex.sdk.android.v2.IContextWrapper

class CarrierProvider (contextWrapper: IContextWrapper){
    private var carrierName: String = ""
    private var mcc: String = ""
    private var mnc: String = ""

    val carriers: Array<ICarrier>

    init {
        val tm = contextWrapper.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        carrierName = tm.networkOperatorName

        val operator = tm.networkOperator

        // The code is split after its third character, e.g. "12345" gives mcc "123" and mnc "45";
        // when the code is empty, both keep their initial values.
        if (operator != "") {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3, operator.length);
        }

        // isSimAvailable is passed as true regardless of what was read.
        carriers = arrayOf(Carrier(carrierName, mcc, mnc, true))
    }

}
