package jp.co.obnoto.mangapark.data.model.request

import android.os.Parcel
import android.os.Parcelable

import jp.co.obnoto.mangapark.data.model.TitleGenre

/**
 * Parcelable form of a radio player request; the wire order is chapterId, genre name, isFree,
 * isPurchase.
 */
data class RadioPlayerRequest(
    val chapterId: Int,
    val titleGenre: TitleGenre,
    val isFree: Boolean,
    val isPurchase: Boolean
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(chapterId)
        // The enum travels by name, so renaming a TitleGenre constant makes valueOf throw on read.
        parcel.writeString(titleGenre.name)
        // Booleans go as ints; any nonzero value reads back as true.
        parcel.writeInt(if (isFree) 1 else 0)
        parcel.writeInt(if (isPurchase) 1 else 0)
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
                isPurchase = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<RadioPlayerRequest?> {
            return arrayOfNulls(size)
        }
    }
}
