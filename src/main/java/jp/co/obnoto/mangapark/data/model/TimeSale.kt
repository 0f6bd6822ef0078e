/*
 * Carries a time sale's discount, original paid coin price and time limit across a Parcel, written
 * and read field by field in one fixed order.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class TimeSale(
    val discountPercentage: Int,
    val originalPaidCoin: Int,
    val timeLimit: Long
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeSale> = object : Parcelable.Creator<TimeSale> {
            // Must read int, int, long, the exact order writeToParcel writes.
            override fun createFromParcel(parcel: Parcel) = TimeSale(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong()
            )

            override fun newArray(size: Int) = Array<TimeSale?>(size) { null }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(discountPercentage)
        dest.writeInt(originalPaidCoin)
        dest.writeLong(timeLimit)
    }
}
