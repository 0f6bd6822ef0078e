/*
 * Carries three j_2 values across Android parcels. Each value is written as a Serializable, and
 * Creator reads them back in the same bg, subject, button order, so the two orders must stay in
 * step.
 */
package jp.co.obnoto.mangapark.model

import android.os.Parcel
import android.os.Parcelable

import com.google.protobuf.j_2

data class Colors(
    private val bg: j_2,
    private val subject: j_2,
    val button: j_2
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Colors> = Creator()
    }

    class Creator : Parcelable.Creator<Colors> {
        override fun createFromParcel(`in`: Parcel): Colors {
            // Each read is cast to j_2, so a parcel not produced by writeToParcel fails at the
            // cast.
            return Colors(
                `in`.readSerializable() as j_2,
                `in`.readSerializable() as j_2,
                `in`.readSerializable() as j_2
            )
        }

        override fun newArray(size: Int): Array<Colors?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(bg)
        out.writeSerializable(subject)
        out.writeSerializable(button)
    }
}
