/*
 * Carries a title id and an optional chapter id between Android components as a Parcelable. Fields
 * are written and read in one fixed order, so createFromParcel can rebuild exactly what
 * writeToParcel wrote.
 */
package jp.co.obnoto.mangapark.model.request

import android.os.Parcel
import android.os.Parcelable

data class FirstRecommendedTitleRequest(
    val titleId: Int,
    val chapterId: Int?
) : Parcelable {

    val hasChapterId: Boolean
        get() = (chapterId != null)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(titleId)
        // A non-null chapter id is written as a marker 1 followed by its value, while null is
        // written as a single 0. A present chapter id of 0 therefore still round-trips.
        val chapterIdParcelValue = chapterId?.let {
            dest.writeInt(1)
            it
        } ?: 0
        dest.writeInt(chapterIdParcelValue)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FirstRecommendedTitleRequest> {
            override fun createFromParcel(parcel: Parcel): FirstRecommendedTitleRequest {
                return FirstRecommendedTitleRequest(
                    parcel.readInt(),
                    parcel.readInt().let { isChapterIdExists ->
                        if (isChapterIdExists == 0) null else parcel.readInt()
                    }
                )
            }

            override fun newArray(size: Int): Array<FirstRecommendedTitleRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
