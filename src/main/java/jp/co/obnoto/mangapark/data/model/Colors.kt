/*
 * Colors groups three ColorCode values for background, subject and button, and parcels each one
 * through Java serialization.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable

data class Colors(
    val bg: ColorCode,
    val subject: ColorCode,
    val button: ColorCode
) : Parcelable {
  override fun describeContents() = 0

  /**
   * writeSerializable accepts only a Serializable, so ColorCode must be one. Fields go in the
   * order bg, subject, button.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeSerializable(bg)
    dest.writeSerializable(subject)
    dest.writeSerializable(button)
  }

  companion object CREATOR : Parcelable.Creator<Colors> {
    /**
     * The values are read back in write order and cast, and the cast throws if a stored object is
     * not a ColorCode.
     */
    override fun createFromParcel(source: Parcel): Colors {
      return Colors(
              source.readSerializable() as ColorCode,
              source.readSerializable() as ColorCode,
              source.readSerializable() as ColorCode
      )
    }

    override fun newArray(size: Int): Array<Colors?> = arrayOfNulls(size)
  }
}
