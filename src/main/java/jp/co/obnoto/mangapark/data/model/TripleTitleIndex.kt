/*
 * Groups up to three titles as left, center and right slots, any of which may be null. create
 * fills the slots from the first three entries of a list, leaving missing ones null and ignoring
 * any beyond three. Each slot is parcelled as a presence int followed, when that int is 1, by the
 * TitleIndex itself.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import app.api.proto.ApiTitleIndex

data class TripleTitleIndex(
    val left: TitleIndex?,
    val center: TitleIndex?,
    val right: TitleIndex?
) : Parcelable {
    companion object Factory {
        @JvmField
        val CREATOR: Parcelable.Creator<TripleTitleIndex> = object : Parcelable.Creator<TripleTitleIndex> {
            override fun newArray(size: Int) = Array<TripleTitleIndex?>(size) { null }

            override fun createFromParcel(source: Parcel) = TripleTitleIndex(
                if (source.readInt() != 0) TitleIndex.CREATOR.createFromParcel(source) else null,
                if (source.readInt() != 0) TitleIndex.CREATOR.createFromParcel(source) else null,
                if (source.readInt() != 0) TitleIndex.CREATOR.createFromParcel(source) else null
            )
        }

        /**
         * A list of two gives filled left and center slots and a null right slot. An empty list
         * gives an instance for which isEmpty is true.
         */
        fun create(list: List<ApiTitleIndex>) = TripleTitleIndex(
            list.getOrNull(0)?.let { TitleIndexMapper.map(it) },
            list.getOrNull(1)?.let { TitleIndexMapper.map(it) },
            list.getOrNull(2)?.let { TitleIndexMapper.map(it) }
        )
    }

    fun isEmpty() = left == null && center == null && right == null

    /** The first slot: a row of three is shown only when it is filled. */
    fun first(): TitleIndex? = left

    fun toList() = listOf(left, center, right)

    override fun describeContents() = 0

    /**
     * The 1/0 marker written before each slot tells createFromParcel whether a TitleIndex follows,
     * so null slots take no further space.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (left != null) {
            dest.writeInt(1)
            left.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (center != null) {
            dest.writeInt(1)
            center.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (right != null) {
            dest.writeInt(1)
            right.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }
}
