/*
 * Coin holds a wallet's free, bonus and paid balances, which Gson fills from the JSON names shown
 * and the purchase-state methods in Chapter read. It is parceled as three ints.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Coin(
    @SerializedName("free") val free: Int,
    @SerializedName("bonus") val bonus: Int,
    @SerializedName("paid") val paid: Int
) : Parcelable {
  override fun describeContents() = 0

  /**
   * createFromParcel reads the ints back in this same order: free, bonus, paid.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(free)
    dest.writeInt(bonus)
    dest.writeInt(paid)
  }

  companion object CREATOR : Parcelable.Creator<Coin> {
    override fun createFromParcel(source: Parcel): Coin = Coin(source.readInt(), source.readInt(), source.readInt())
    override fun newArray(size: Int): Array<Coin?> = arrayOfNulls(size)
  }
}
