/*
 * Carries the settings for opening a chapter in the viewer and passes them between Android
 * components as a Parcelable. Booleans are written as ints, 1 for true and 0 for false,
 * interleaved with the chapter id and the genre name in constructor order. The creator reads them
 * back in that same order and treats any nonzero int as true. Both create overloads forward to the
 * constructor, and the five-argument one fixes landscape and tutorial to false.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class MangaViewerRequest(
    val chapterId: Int,
    val isFree: Boolean,
    val isPurchase: Boolean,
    val isRecovery: Boolean = false,
    val titleGenre: TitleGenre,
    val isLandScape: Boolean = false,
    val fromTutorial: Boolean = false
) : Parcelable {
    /**
     * These are alternate names for existing properties, and each one returns the stored value
     * with no other logic.
     */
    val isLandscape: Boolean get() = isLandScape
    val skipsClosePopup: Boolean get() = fromTutorial
    val id: Int get() = chapterId

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(chapterId)
            writeInt(if (isFree) 1 else 0)
            writeInt(if (isPurchase) 1 else 0)
            writeInt(if (isRecovery) 1 else 0)
            // The genre is written by constant name, and TitleGenre.valueOf throws on read if that
            // name no longer exists.
            writeString(titleGenre.name)
            writeInt(if (isLandScape) 1 else 0)
            writeInt(if (fromTutorial) 1 else 0)
        }
    }

    companion object {
        fun create(
            chapterId: Int,
            isFree: Boolean,
            isPurchase: Boolean,
            isRecovery: Boolean,
            titleGenre: TitleGenre,
            isLandScape: Boolean = false,
            fromTutorial: Boolean = false
        ) = MangaViewerRequest(chapterId, isFree, isPurchase, isRecovery, titleGenre, isLandScape, fromTutorial)

        /** The store volume list's names for the same five values. */
        fun create(id: Int, openViewer: Boolean, openVolumeOnError: Boolean, isPreview: Boolean, genre: TitleGenre) =
            create(id, openViewer, openVolumeOnError, isPreview, genre, false, false)

        @JvmField
        val CREATOR: Parcelable.Creator<MangaViewerRequest> = MangaViewerRequestCreator()
    }

    class MangaViewerRequestCreator : Parcelable.Creator<MangaViewerRequest> {
        override fun newArray(size: Int): Array<MangaViewerRequest?> = arrayOfNulls(size)

        override fun createFromParcel(source: Parcel): MangaViewerRequest {
            return source.run {
                // The arguments are positional, so this list must stay in the exact order that
                // writeToParcel uses.
                MangaViewerRequest(
                    readInt(),
                    readInt() != 0,
                    readInt() != 0,
                    readInt() != 0,
                    TitleGenre.valueOf(readString()),
                    readInt() != 0,
                    readInt() != 0
                )
            }
        }
    }
}
