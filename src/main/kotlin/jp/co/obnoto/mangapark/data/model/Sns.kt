/*
 * Carries a share's text and link between Android components as a Parcelable.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

/** What a share posts: the text and the link to the title or chapter. */
data class Sns(
    val text: String,
    val shareUrl: String
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes text, then shareUrl; createFromParcel reads them back in that same order, so the two
     * must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(shareUrl)
    }

    companion object CREATOR : Parcelable.Creator<Sns> {
        /**
         * The !! throws if the parcel holds a null string in either place.
         */
        override fun createFromParcel(source: Parcel) = Sns(source.readString()!!, source.readString()!!)
        override fun newArray(size: Int): Array<Sns?> = arrayOfNulls(size)
    }
}
