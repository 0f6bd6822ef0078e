/*
 * Carries the arguments for opening the radio player across Android component boundaries by
 * flattening them into a Parcel and rebuilding them through CREATOR. writeToParcel and
 * createFromParcel fix the Parcel format between them, so any change to one must be made in the
 * other. The secondary constructor and the id and genre aliases only give callers other names for
 * the same values.
 */
package jp.co.obnoto.mangapark.data.model.request

import android.os.Parcel
import android.os.Parcelable

import jp.co.obnoto.mangapark.data.model.TitleGenre

/**
 * Parcelable form of a radio player request; the wire order is chapterId, genre name, isFree,
 * isPurchase, then titleId (-1 for none), isCommingSoon, isSkip, autoPlay.
 */
data class RadioPlayerRequest(
    val chapterId: Int,
    val titleGenre: TitleGenre,
    val isFree: Boolean,
    val isPurchase: Boolean,
    val titleId: Int? = null,
    val isCommingSoon: Boolean = false,
    val isSkip: Boolean = false,
    val autoPlay: Boolean = false
) : Parcelable {
    /** The form the player's view model builds. */
    constructor(id: Int, titleId: Int?, genre: TitleGenre, isCommingSoon: Boolean, isSkip: Boolean) :
        this(id, genre, false, false, titleId, isCommingSoon, isSkip)

    /**
     * Read-only aliases over chapterId and titleGenre; they hold no state of their own, so nothing
     * extra is written to the parcel for them.
     */
    val id: Int get() = chapterId
    val genre: TitleGenre get() = titleGenre

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(chapterId)
        // Stored by enum constant name; createFromParcel rebuilds it with TitleGenre.valueOf,
        // which throws IllegalArgumentException if the name is no longer a constant.
        parcel.writeString(titleGenre.name)
        parcel.writeInt(if (isFree) 1 else 0)
        parcel.writeInt(if (isPurchase) 1 else 0)
        // The reader turns every negative value into null, so null travels as -1 and comes back
        // null, while 12 travels and returns as 12.
        parcel.writeInt(titleId ?: -1)
        parcel.writeInt(if (isCommingSoon) 1 else 0)
        parcel.writeInt(if (isSkip) 1 else 0)
        parcel.writeInt(if (autoPlay) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RadioPlayerRequest> {
        override fun createFromParcel(parcel: Parcel): RadioPlayerRequest {
            return RadioPlayerRequest(
                chapterId = parcel.readInt(),
                titleGenre = TitleGenre.valueOf(parcel.readString()!!),
                isFree = parcel.readInt() != 0,
                isPurchase = parcel.readInt() != 0,
                titleId = parcel.readInt().takeIf { it >= 0 },
                isCommingSoon = parcel.readInt() != 0,
                isSkip = parcel.readInt() != 0,
                autoPlay = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<RadioPlayerRequest?> {
            return arrayOfNulls(size)
        }
    }
}
