/*
 * Wraps one reward string and uses it for equality, hashing and printing.
 */
package jp.obvanex.sdk.android.v2.rewarddata

class RewardData(private val value: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RewardData) return false
        if (value != other.value) return false
        return true
    }
    override fun hashCode() : Int {
        // Reuses the string's own hash, which is consistent with equals.
        return value.hashCode()
    }
    override fun toString() : String {
        return String.format("%s", value)
    }
}
