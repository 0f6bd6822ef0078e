/*
 * Holds the data returned for playing a drama chapter and makes it Parcelable so it can be passed
 * in a Bundle or Intent. writeToParcel lays the fields out in constructor order, and
 * createFromParcel reads them back in exactly that order. Adding, removing or reordering a field
 * means changing both methods in step. Nested models that write themselves directly are read back
 * through their own CREATOR, while the two Chapter fields go through writeParcelable and
 * readParcelable.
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

data class PlayDramaResponse(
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
     * Nested models are written with flags 0, and only the Chapter fields receive the caller's
     * flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        coin.writeToParcel(parcel, 0)
        // A 1 or 0 presence flag comes before each nullable nested model so the reader knows
        // whether to call its CREATOR. Without it, an absent vote could not be told apart from the
        // bytes of the next field.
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
        // writeParcelable records the class name ahead of the contents, which is why the reader
        // passes a class loader. A null nextChapter is written as a null marker, and
        // readParcelable then returns null.
        parcel.writeParcelable(thisChapter, flags)
        parcel.writeParcelable(nextChapter, flags)
        parcel.writeString(updateInfo)
        recommendTitles.writeToParcel(parcel, 0)
        // Booleans travel as 1 or 0, and the reader treats any nonzero int as true.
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

    companion object CREATOR : Parcelable.Creator<PlayDramaResponse> {
        /**
         * Every read must match the write order one for one, or later fields are decoded from the
         * wrong bytes. The !! on the strings and on thisChapter throws NullPointerException if the
         * parcel holds null in those places.
         */
        override fun createFromParcel(parcel: Parcel): PlayDramaResponse {
            return PlayDramaResponse(
                coin = Coin.CREATOR.createFromParcel(parcel),
                vote = if (parcel.readInt() != 0) MyVote.CREATOR.createFromParcel(parcel) else null,
                mediaUrl = parcel.readString()!!,
                event = if (parcel.readInt() != 0) Event.CREATOR.createFromParcel(parcel) else null,
                thisChapter = parcel.readParcelable<Chapter>(PlayDramaResponse::class.java.classLoader)!!,
                nextChapter = parcel.readParcelable(PlayDramaResponse::class.java.classLoader),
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
         * Used by the framework when it unparcels arrays; the slots start as null.
         */
        override fun newArray(size: Int): Array<PlayDramaResponse?> {
            return arrayOfNulls(size)
        }
    }
}
