/*
 * Holds one event's data and moves it between Android components as a Parcelable. writeToParcel
 * writes the fifteen fields in constructor order, with the three enums stored by constant name.
 * EventCreator reads them back in that same order, so any added, removed or reordered field must
 * change both sides together. EventFactory.create builds an event from only a type, a genre and a
 * title id.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class Event(
    val id: Int,
    val eventType: EventType,
    val imgUrl: String,
    val url: String,
    val rewardId: Int,
    val specialId: Int,
    val titleId: Int,
    /**
    このイベントで使うタグのID
     */
    val tagId: Int,
    /**
    このイベントで使うタグの名前
     */
    val tagName: String,
    val updateDay: UpdateDay,
    val chapterId: Int,
    val titleGenre: TitleGenre,
    val startTime: Long,
    val endTime: Long,
    val remainingPr: String
) : Parcelable {

    /** Identifies the event among others, e.g. as a list item's id. */
    val eventCode: Int
        get() = id

    override fun describeContents(): Int = 0

    /**
     * The order here must match createFromParcel exactly, because a Parcel holds no field names
     * and a single mismatch shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(id)
            // Enums are stored by name, and reading uses valueOf, which throws
            // IllegalArgumentException if the constant was renamed or removed.
            writeString(eventType.name)
            writeString(imgUrl)
            writeString(url)
            writeInt(rewardId)
            writeInt(specialId)
            writeInt(titleId)
            writeInt(tagId)
            writeString(tagName)
            writeString(updateDay.name)
            writeInt(chapterId)
            writeString(titleGenre.name)
            writeLong(startTime)
            writeLong(endTime)
            writeString(remainingPr)
        }
    }

    companion object EventFactory {
        fun create(
            eventType: EventType,
            titleGenre: TitleGenre,
            titleId: Int
        ): Event {
            // Every field except the three arguments is set to zero, empty text or UpdateDay.NONE.
            return Event(
                0,
                eventType,
                "",
                "",
                0,
                0,
                titleId,
                0,
                "",
                UpdateDay.NONE,
                0,
                titleGenre,
                0,
                0,
                ""
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Event> = EventCreator()
    }

    class EventCreator : Parcelable.Creator<Event> {
        override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)

        override fun createFromParcel(source: Parcel): Event {
            return source.run {
                Event(
                    readInt(),
                    EventType.valueOf(readString()),
                    readString(),
                    readString(),
                    readInt(),
                    readInt(),
                    readInt(),
                    readInt(),
                    readString(),
                    UpdateDay.valueOf(readString()),
                    readInt(),
                    TitleGenre.valueOf(readString()),
                    readLong(),
                    readLong(),
                    readString()
                )
            }
        }
    }
}
