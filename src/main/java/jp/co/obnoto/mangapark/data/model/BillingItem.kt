/*
 * Holds one purchasable coin product so it can be passed between Android components as a
 * Parcelable. The Parcel constructor must read the fields in exactly the order and types that
 * writeToParcel writes them, because a Parcel keeps no field names.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class BillingItem(
    val productId: String,
    val eventCoin: Int,
    val eventCoinName: String,
    val paidCoin: Int,
    val paidCoinName: String,
    val paidCoinPriceForTimeSale: String,
    val pr: String,
    val onceFlag: Boolean,
    val limit: PurchaseLimit,
    val expireAt: String,
    val timeSalePr: String
) : Parcelable {

    /**
     * True for two of the six limits: FIRST_INSTALL_TIME_SALE gives true, ONCE gives false.
     */
    val isTimeSale: Boolean
        get() = limit == PurchaseLimit.TIME_SALE || limit == PurchaseLimit.FIRST_INSTALL_TIME_SALE

    /**
     * Each !! throws if a null string is read, and valueOf throws if the stored name is not one of
     * the enum's constants.
     */
    constructor(parcel: Parcel) : this(
        productId = parcel.readString()!!,
        eventCoin = parcel.readInt(),
        eventCoinName = parcel.readString()!!,
        paidCoin = parcel.readInt(),
        paidCoinName = parcel.readString()!!,
        paidCoinPriceForTimeSale = parcel.readString()!!,
        pr = parcel.readString()!!,
        onceFlag = parcel.readInt() != 0,
        limit = PurchaseLimit.valueOf(parcel.readString()!!),
        expireAt = parcel.readString()!!,
        timeSalePr = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeInt(eventCoin)
        parcel.writeString(eventCoinName)
        parcel.writeInt(paidCoin)
        parcel.writeString(paidCoinName)
        parcel.writeString(paidCoinPriceForTimeSale)
        parcel.writeString(pr)
        // The Boolean is stored as 1 or 0, and read back as true for any value other than 0.
        parcel.writeInt(if (onceFlag) 1 else 0)
        // Writing the name rather than the ordinal means reordering the constants does not change
        // what is read back, but renaming one does.
        parcel.writeString(limit.name)
        parcel.writeString(expireAt)
        parcel.writeString(timeSalePr)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class PurchaseLimit {
        FREE,
        MONTHLY,
        ONCE,
        TIME_SALE,
        FIRST_INSTALL_TIME_SALE,
        UNRECOGNIZED
    }

    /**
     * Named CREATOR so that it fills the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<BillingItem> {
        override fun createFromParcel(parcel: Parcel): BillingItem {
            return BillingItem(parcel)
        }

        override fun newArray(size: Int): Array<BillingItem?> {
            return arrayOfNulls(size)
        }
    }
}
