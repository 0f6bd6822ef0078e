/*
 * Describes a title's badge, made of a kind, an expiry value and a text, and parcels these as the
 * enum name, a long and a string.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class TitleBadge(
    val type: BadgeType,
    val expireAt: Long,
    val text: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TitleBadge> = object : Parcelable.Creator<TitleBadge> {
            // valueOf throws if the parcelled name matches no BadgeType constant, so renaming a
            // constant breaks reading it back; !! throws on a null string.
            override fun createFromParcel(parcel: Parcel) = TitleBadge(
                BadgeType.valueOf(parcel.readString()!!),
                parcel.readLong(),
                parcel.readString()!!
            )

            override fun newArray(size: Int) = Array<TitleBadge?>(size) { null }
        }
    }

    fun badgeType(): BadgeType = type

    fun expireTime(): Long = expireAt

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeLong(expireAt)
        dest.writeString(text)
    }

    enum class BadgeType {
        NEW,
        UPDATE,
        EXPIRE,
        VARIABLE,
        VOID,
        NONE
    }
}
