/*
 * Holds the zone id, flag and bid data of an ad request, with value equality over all three
 * fields.
 */
package jp.obvanex.sdk.android.v2.request

class MaioRequest(val zoneId: String, val flag: Boolean, val bidData: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MaioRequest) return false
        if (zoneId != other.zoneId) return false
        if (flag != other.flag) return false
        if (bidData != other.bidData) return false
        return true
    }
    override fun hashCode() : Int {
        var result = zoneId.hashCode()
        // Each step multiplies by 31 and adds the next field's hash. Every field that equals
        // compares is mixed in, so equal requests always hash equally.
        result = 31 * result + flag.hashCode()
        result = 31 * result + bidData.hashCode()
        return result
    }
    override fun toString() : String {
        // Joins the fields with single spaces, for example "z1", true, "b" gives "z1 true b".
        return String.format("%s %s %s", zoneId, flag, bidData)
    }
}
