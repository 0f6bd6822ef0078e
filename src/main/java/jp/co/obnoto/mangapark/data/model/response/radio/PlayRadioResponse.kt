/*
 * Holds the data returned for playing a radio chapter and makes it Parcelable so it can be passed
 * in a Bundle or Intent. Its fields and parcel layout match PlayDramaResponse field for field, but
 * the two types are separate and each has its own CREATOR. writeToParcel emits the fields in
 * constructor order, and createFromParcel must consume them in that same order. A field change
 * therefore has to be made in both methods together.
 */
package jp.co.obnoto.mangapark.data.model.response.radio

import android.os.Parcel
import android.os.Parcelable

import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Colors
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MyVote
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.data.model.TripleTitleIndex

data class PlayRadioResponse(
    val coin: Coin,
    val vote: MyVote?,
    val mediaUrl: String,
    val event: Event?,
    val thisChapter: Chapter,
    val nextChapter: Chapter?,
    val updateInfo: String,
    val recommendTitles: TripleTitleIndex,
    val bookmarking: Boolean,
    val duration: Int,
    val sns: Sns,
    val commentEnabled: Boolean,
    val titleName: String,
    val colors: Colors,
    val nextChapterName: String,
    val nextChapterSubName: String,
    val timeSale: BillingItem?
) : Parcelable {
    /**
     * Directly written nested models get flags 0, while the caller's flags go only to the Chapter
     * fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        coin.writeToParcel(parcel, 0)
        // Each nullable nested model is preceded by a 1 or 0 marker that tells the reader whether
        // a MyVote, Event or BillingItem follows. Without the marker the reader could not know
        // whether to call that model's CREATOR.
        if (null != vote) {
            parcel.writeInt(1)
            vote.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(mediaUrl)
        if (null != event) {
            parcel.writeInt(1)
            event.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // writeParcelable stores the class name before the data, so the reader must supply a class
        // loader. A null nextChapter is recorded as null and comes back as null.
        parcel.writeParcelable(thisChapter, flags)
        parcel.writeParcelable(nextChapter, flags)
        parcel.writeString(updateInfo)
        recommendTitles.writeToParcel(parcel, 0)
        // Stored as 1 for true and 0 for false; on reading, any nonzero value becomes true.
        parcel.writeInt(if (bookmarking) 1 else 0)
        parcel.writeInt(duration)
        sns.writeToParcel(parcel, 0)
        parcel.writeInt(if (commentEnabled) 1 else 0)
        parcel.writeString(titleName)
        colors.writeToParcel(parcel, 0)
        parcel.writeString(nextChapterName)
        parcel.writeString(nextChapterSubName)
        if (null != timeSale) {
            parcel.writeInt(1)
            timeSale.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlayRadioResponse> {
        /**
         * Reads follow the write sequence exactly, and a mismatch shifts every later field onto
         * the wrong bytes. A null in mediaUrl, updateInfo, titleName, either next-chapter name or
         * thisChapter makes the !! throw NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): PlayRadioResponse {
            return PlayRadioResponse(
                coin = Coin.CREATOR.createFromParcel(parcel),
                vote = if (parcel.readInt() != 0) MyVote.CREATOR.createFromParcel(parcel) else null,
                mediaUrl = parcel.readString()!!,
                event = if (parcel.readInt() != 0) Event.CREATOR.createFromParcel(parcel) else null,
                thisChapter = parcel.readParcelable<Chapter>(PlayRadioResponse::class.java.classLoader)!!,
                nextChapter = parcel.readParcelable(PlayRadioResponse::class.java.classLoader),
                updateInfo = parcel.readString()!!,
                recommendTitles = TripleTitleIndex.CREATOR.createFromParcel(parcel),
                bookmarking = parcel.readInt() != 0,
                duration = parcel.readInt(),
                sns = Sns.CREATOR.createFromParcel(parcel),
                commentEnabled = parcel.readInt() != 0,
                titleName = parcel.readString()!!,
                colors = Colors.CREATOR.createFromParcel(parcel),
                nextChapterName = parcel.readString()!!,
                nextChapterSubName = parcel.readString()!!,
                timeSale = if (parcel.readInt() != 0) BillingItem.CREATOR.createFromParcel(parcel) else null
            )
        }

        /**
         * Called by the framework for Parcelable arrays; each slot starts out null.
         */
        override fun newArray(size: Int): Array<PlayRadioResponse?> {
            return arrayOfNulls(size)
        }
    }
}
