/*
 * Groups up to three optional TitleIndex slots built from the first three entries of a
 * Common.TitleIndex list, and parcels them. Each slot is written as an int flag, 0 for null and 1
 * for present, followed by the nested TitleIndex only when present. Creator reads the flag and
 * then the body in left, center, right order.
 */
package jp.co.obnoto.mangapark.model

import android.os.Parcel
import android.os.Parcelable

import com.mangapark.common.Common

data class TripleTitleIndex(
    val left: TitleIndex?,
    val center: TitleIndex?,
    val right: TitleIndex?
) : Parcelable {

    /**
     * True only when all three slots are null, for example when built from an empty list.
     */
    val isEmpty: Boolean
        get() = left == null && center == null && right == null

    companion object {

        /**
         * getOrNull leaves missing slots null and ignores entries past the third. A two-item list
         * gives left and center with right null, while a five-item list drops its last two.
         */
        fun fromTitleIndexList(items: List<Common.TitleIndex>) = TripleTitleIndex(
            left = items.getOrNull(0)?.toTitleIndex(),
            center = items.getOrNull(1)?.toTitleIndex(),
            right = items.getOrNull(2)?.toTitleIndex()
        )

        @JvmField
        val CREATOR: Parcelable.Creator<TripleTitleIndex> = Creator()
    }

    class Creator : Parcelable.Creator<TripleTitleIndex> {
        /**
         * Each flag is read before its body, so a nonzero flag must be followed by a TitleIndex
         * written by writeToParcel.
         */
        override fun createFromParcel(`in`: Parcel): TripleTitleIndex {
            return TripleTitleIndex(
                left = if (`in`.readInt() == 0) null else TitleIndex.CREATOR.createFromParcel(`in`),
                center = if (`in`.readInt() == 0) null else TitleIndex.CREATOR.createFromParcel(`in`),
                right = if (`in`.readInt() == 0) null else TitleIndex.CREATOR.createFromParcel(`in`)
            )
        }

        override fun newArray(size: Int): Array<TripleTitleIndex?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (left == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            left.writeToParcel(out, flags)
        }
        if (center == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            center.writeToParcel(out, flags)
        }
        if (right == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            right.writeToParcel(out, flags)
        }
    }
}
