/*
 * Holds three Int values and flattens them into a parcel as three consecutive ints, which Creator
 * reads back in bg, subject, button order.
 */
package jp.co.obnoto.mangapark.model

import android.os.Parcel
import android.os.Parcelable

data class Colors2(
    val bg: Int,
    val subject: Int,
    val button: Int
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Colors2> = Creator()
    }

    class Creator : Parcelable.Creator<Colors2> {
        /**
         * The read is purely positional. Since all three fields are plain ints, changing the write
         * order alone would silently swap fields rather than fail.
         */
        override fun createFromParcel(`in`: Parcel): Colors2 {
            return Colors2(
                `in`.readInt(),
                `in`.readInt(),
                `in`.readInt()
            )
        }

        override fun newArray(size: Int): Array<Colors2?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(bg)
        out.writeInt(subject)
        out.writeInt(button)
    }
}
