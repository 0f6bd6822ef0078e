/*
 * Represents one title in a listing, either built from an ApiTitleIndex by Factory.create or
 * rebuilt from a Parcel by CREATOR. The genre goes into the parcel by its enum name. The badge is
 * nested inline through TitleBadge's own writer and CREATOR, so the badge's three fields sit
 * between bookmarks and thumbnailUrl. Booleans travel as ints, 1 for true and 0 for false.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import app.api.proto.ApiTitleIndex

data class TitleIndex(
    val id: Int,
    val genre: TitleGenre,
    val name: String,
    val description: String,
    val author: String,
    val bookmarks: Int,
    val badge: TitleBadge,
    val thumbnailUrl: String,
    val pr: String,
    val bookmarking: Boolean,
    val isDoubleThumbnail: Boolean,
    val hasComic: Boolean,
    val hasTimeSaleVolume: Boolean
) : Parcelable {
    /**
     * Plain decimal form with no grouping, e.g. 1234 gives "1234".
     */
    inline val bookmarksText: String
        get() = bookmarks.toString()

    /** The special page's name for [bookmarking]. */
    val isBookmarking: Boolean get() = bookmarking

    fun getTitleGenre(): TitleGenre = genre

    /** Only a title with a thumbnail is shown in thumbnail views. */
    fun isDisplayable(): Boolean = thumbnailUrl.isNotBlank()

    fun thumbnailUrl(): String = thumbnailUrl

    fun badge(): TitleBadge = badge

    fun genre(): TitleGenre = genre

    /**
     * Any badge type other than NONE counts, including VOID or an EXPIRE badge, since expireAt is
     * not checked here.
     */
    fun hasBadge(): Boolean {
        return badge.type != TitleBadge.BadgeType.NONE
    }

    companion object Factory {
        @JvmField
        val CREATOR: Parcelable.Creator<TitleIndex> = object : Parcelable.Creator<TitleIndex> {
            // Reads must mirror writeToParcel step for step, and the nested badge is read from the
            // same parcel position. Any nonzero int reads as true.
            override fun createFromParcel(parcel: Parcel) = TitleIndex(
                parcel.readInt(),
                TitleGenre.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                TitleBadge.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )

            override fun newArray(size: Int) = Array<TitleIndex?>(size) { null }
        }

        /**
         * The genre and badge are mapped through TitleGenre.create and TitleBadgeMapper.map, and
         * the other fields are passed through as they stand.
         */
        fun create(titleIndex: ApiTitleIndex) = TitleIndex(
            titleIndex.id,
            TitleGenre.create(titleIndex.genre),
            titleIndex.name,
            titleIndex.description,
            titleIndex.author,
            titleIndex.bookmarks,
            TitleBadgeMapper.map(titleIndex.badge),
            titleIndex.thumbnailUrl,
            titleIndex.pr,
            titleIndex.bookmarking,
            titleIndex.isDoubleThumbnail,
            titleIndex.hasComic,
            titleIndex.hasTimeSaleVolume
        )
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(genre.name)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(author)
        dest.writeInt(bookmarks)
        badge.writeToParcel(dest, 0)
        dest.writeString(thumbnailUrl)
        dest.writeString(pr)
        dest.writeInt(if (bookmarking) 1 else 0)
        dest.writeInt(if (isDoubleThumbnail) 1 else 0)
        dest.writeInt(if (hasComic) 1 else 0)
        dest.writeInt(if (hasTimeSaleVolume) 1 else 0)
    }
}
