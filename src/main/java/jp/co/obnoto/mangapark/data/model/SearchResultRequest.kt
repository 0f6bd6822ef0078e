/*
 * Describes which search result list to show, as one of four sealed variants that each pass a
 * display name up to the base class, where title() returns it. Each variant is its own Parcelable
 * with its own CREATOR and writes only its own constructor fields, name first. The base name is
 * restored from _name when the variant is rebuilt. writeToParcel writes no tag for the variant, so
 * a reader needs the concrete variant's CREATOR.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import proto.model.title.TitleCategory as Target

sealed class SearchResultRequest(val name: String) : Parcelable {
    fun title() = name


    /**
     * target is the imported TitleCategory, written by constant name and restored with valueOf,
     * which throws on an unknown name.
     */
    data class Category(val _name: String, val target: Target) : SearchResultRequest(_name) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                writeString(_name)
                writeString(target.name)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Category> = CategoryCreator()
        }

        class CategoryCreator : Parcelable.Creator<Category> {
            override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): Category {
                return source.run {
                    // The name is read before the target, matching the write order.
                    Category(readString(), Target.valueOf(readString()))
                }
            }
        }
    }

    data class Genre(val _name: String, val tagId: Int) : SearchResultRequest(_name) {
        /**
         * tag is an alias for tagId with no other logic.
         */
        val tag get() = tagId

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                writeString(_name)
                writeInt(tagId)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Genre> = GenreCreator()
        }

        class GenreCreator : Parcelable.Creator<Genre> {
            override fun newArray(size: Int): Array<Genre?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): Genre {
                return source.run {
                    Genre(readString(), readInt())
                }
            }
        }
    }

    /**
     * Only the name is parcelled, and the creator class for this variant is named KeywordCreator.
     */
    data class Zenwa(val _name: String) : SearchResultRequest(_name) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                writeString(_name)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Zenwa> = KeywordCreator()
        }

        class KeywordCreator : Parcelable.Creator<Zenwa> {
            override fun newArray(size: Int): Array<Zenwa?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): Zenwa {
                return source.run {
                    Zenwa(readString())
                }
            }
        }
    }

    /**
     * The default name applies only when the variant is constructed without an argument. A parcel
     * always stores the actual name, so a custom one survives the round trip.
     */
    data class NewSeries(val _name: String = "新連載") : SearchResultRequest(_name) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                writeString(_name)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<NewSeries> = NewSeriesCreator()
        }

        class NewSeriesCreator : Parcelable.Creator<NewSeries> {
            override fun newArray(size: Int): Array<NewSeries?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): NewSeries {
                return source.run {
                    NewSeries(readString())
                }
            }
        }
    }
}
