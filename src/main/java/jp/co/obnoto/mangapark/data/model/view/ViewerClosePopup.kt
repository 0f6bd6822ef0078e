/*
 * A Parcelable value that holds the fields of a CloseResponse.Popup: texts, image and link URLs,
 * button labels, title id and name, and a profile point count. fromResponse maps the raw popup
 * type and genre into ViewerPopup.PopupType and TitleGenre. equals, hashCode and toString cover
 * all eleven constructor fields in the same order. writeToParcel and PopupCreator.createFromParcel
 * must use one shared field order and type sequence. Enums travel as their names and are restored
 * with valueOf.
 */
package jp.co.obnoto.mangapark.data.model.view

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import com.mangapark.viewer.Viewer.CloseResponse

import jp.co.obnoto.mangapark.data.model.TitleGenre

import popup.ViewerPopup

import mapper.GenreMapper

/**
 * titleId and profilePoint are public vals. The other fields are private; url, okButton and
 * cancelButton are exposed only through equals, toString and the parcel.
 */
@StabilityInferred(parameters = 1)
class ViewerClosePopup(
    private val popupType: ViewerPopup.PopupType,
    private val subject: String,
    private val body: String,
    private val imgUrl: String,
    private val genre: TitleGenre,
    val titleId: Int,
    private val url: String,
    private val okButton: String,
    val profilePoint: Int,
    private val cancelButton: String,
    private val titleName: String
) : Parcelable {
    fun getPopupType(): ViewerPopup.PopupType {
        return this.popupType
    }

    fun getSubject(): String {
        return this.subject
    }

    fun getBody(): String {
        return this.body
    }

    fun getImgUrl(): String {
        return this.imgUrl
    }

    fun getGenre(): TitleGenre {
        return this.genre
    }

    fun getTitleName(): String {
        return this.titleName
    }

    companion object {
        /**
         * PopupType.from and GenreMapper.toTitleGenre convert two wire values; the other nine
         * fields are copied as they are.
         */
        fun fromResponse(res: CloseResponse.Popup): ViewerClosePopup {
            return ViewerClosePopup(
                ViewerPopup.PopupType.from(res.getPopupType()),
                res.getSubject(),
                res.getBody(),
                res.getImgUrl(),
                GenreMapper.toTitleGenre(res.getGenre()),
                res.getTitleId(),
                res.getUrl(),
                res.getOkButton(),
                res.getProfilePoint(),
                res.getCancelButton(),
                res.getTitleName()
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ViewerClosePopup> = PopupCreator()
    }

    /**
     * Compares field by field and stops at the first difference, so two instances are equal only
     * when all eleven fields match, with strings compared by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ViewerClosePopup) {
            return false
        }
        if (this.popupType != other.popupType) {
            return false
        }
        if (this.subject != other.subject) {
            return false
        }
        if (this.body != other.body) {
            return false
        }
        if (this.imgUrl != other.imgUrl) {
            return false
        }
        if (this.genre != other.genre) {
            return false
        }
        if (this.titleId != other.titleId) {
            return false
        }
        if (this.url != other.url) {
            return false
        }
        if (this.okButton != other.okButton) {
            return false
        }
        if (this.profilePoint != other.profilePoint) {
            return false
        }
        if (this.cancelButton != other.cancelButton) {
            return false
        }
        return if (this.titleName != other.titleName) {
            false
        } else true
    }

    override fun hashCode(): Int {
        // Folds the same eleven fields with multiplier 31, in equals order, so equal instances
        // hash alike; Int overflow wraps silently. For example, with only two fields whose hashes
        // are 1 and 2, the result is 1*31+2 = 33.
        return (((((((((this.popupType.hashCode() * 31 + this.subject.hashCode()) * 31 + this.body.hashCode()) * 31 + this.imgUrl.hashCode()) * 31 + this.genre.hashCode()) * 31 + this.titleId) * 31 + this.url.hashCode()) * 31 + this.okButton.hashCode()) * 31 + this.profilePoint) * 31 + this.cancelButton.hashCode()) * 31 + this.titleName.hashCode()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ViewerClosePopup(")
        sb.append("popupType=").append(this.popupType).append(", ")
        sb.append("subject=").append(this.subject).append(", ")
        sb.append("body=").append(this.body).append(", ")
        sb.append("imgUrl=").append(this.imgUrl).append(", ")
        sb.append("genre=").append(this.genre).append(", ")
        sb.append("titleId=").append(this.titleId).append(", ")
        sb.append("url=").append(this.url).append(", ")
        sb.append("okButton=").append(this.okButton).append(", ")
        sb.append("profilePoint=").append(this.profilePoint).append(", ")
        sb.append("cancelButton=").append(this.cancelButton).append(", ")
        sb.append("titleName=").append(this.titleName).append(')')
        return sb.toString()
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the wire format: createFromParcel reads the same sequence, so reordering
     * or adding a field means changing both methods.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Enums are stored by name, so valueOf on the read side throws IllegalArgumentException
        // for a name that is not a constant.
        out.writeString(this.popupType.name)
        out.writeString(this.subject)
        out.writeString(this.body)
        out.writeString(this.imgUrl)
        out.writeString(this.genre.name)
        out.writeInt(this.titleId)
        out.writeString(this.url)
        out.writeString(this.okButton)
        out.writeInt(this.profilePoint)
        out.writeString(this.cancelButton)
        out.writeString(this.titleName)
    }

    internal class PopupCreator : Parcelable.Creator<ViewerClosePopup> {
        override fun createFromParcel(parcel: Parcel): ViewerClosePopup {
            // Kotlin evaluates arguments left to right, which matches the write order; !! throws
            // on a null string.
            return ViewerClosePopup(ViewerPopup.PopupType.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, TitleGenre.valueOf(parcel.readString()!!), parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ViewerClosePopup?> {
            // Returns an array of nulls of the requested size for the caller to fill.
            return arrayOfNulls(size)
        }
    }
}
