/*
 * Holds vote counts together with their event and parcels them by writing the two ints followed by
 * the event's own fields inline.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class MyVote(
    val vote_count: Int,
    val vote_max: Int,
    val event: Event
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(vote_count)
            writeInt(vote_max)
            // Event writes itself into the same parcel, so its fields follow directly after
            // vote_max.
            event.writeToParcel(dest, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MyVote> = MyVoteCreator()
    }

    class MyVoteCreator : Parcelable.Creator<MyVote> {
        override fun newArray(size: Int): Array<MyVote?> = arrayOfNulls(size)

        override fun createFromParcel(source: Parcel): MyVote {
            return source.run {
                // The two ints are read first so that Event.CREATOR starts at the position where
                // the event's fields begin.
                MyVote(
                    readInt(),
                    readInt(),
                    Event.CREATOR.createFromParcel(source)
                )
            }
        }
    }
}
