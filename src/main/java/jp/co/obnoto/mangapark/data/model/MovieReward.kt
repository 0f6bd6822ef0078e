/*
 * Describes a rewarded-video offer and passes it between Android components as a Parcelable,
 * writing its four fields in order and reading them back the same way. isAvailable works from the
 * held count and key, and getTimeUntilReset works from the current clock time. Candidate pairs an
 * ad provider with a key string.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar
import jp.co.obnoto.mangapark.util.TimeFormatter

data class MovieReward(
    val sdkKey: String,
    val sdkKey2: String,
    val count: Int,
    val isRewarded: Boolean = false
) : Parcelable {

    data class Candidate(
        val asp: AdProvider,
        val key: String
    ) {
        enum class AdProvider {
            ADFURIKUN,
            ADSTIR,
            MAIO,
            FACEBOOK,
            LORLEVIK,
            TIKTOK,
            NONE
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(sdkKey)
            writeString(sdkKey2)
            writeInt(count)
            writeInt(if (isRewarded) 1 else 0)
        }
    }

    /**
     * Both conditions must hold, so a count of 2 with a blank sdkKey such as a single space gives
     * false, and so does a nonblank key with a count of 0.
     */
    fun isAvailable(): Boolean = count > 0 && sdkKey.isNotBlank()

    /**
     * 次のリセット時刻までの長さをミリ秒で返す。
     */
    fun getTimeUntilReset(): Long {
        val currentCalendar = Calendar.getInstance()
        // The current half of the day picks which reset calendar to measure against, and the
        // result is that calendar's time minus now, in milliseconds.
        val resetCalendar =
            if (currentCalendar.get(Calendar.AM_PM) == Calendar.AM) {
                TimeFormatter.timeFormat.resetCalendarAm()
            } else {
                TimeFormatter.timeFormat.resetCalendarPm()
            }
        return resetCalendar.timeInMillis - currentCalendar.timeInMillis
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MovieReward> = MovieRewardCreator()
    }

    class MovieRewardCreator : Parcelable.Creator<MovieReward> {
        override fun newArray(size: Int): Array<MovieReward?> = arrayOfNulls(size)

        /**
         * Reads back in write order: sdkKey, sdkKey2, count, isRewarded.
         */
        override fun createFromParcel(source: Parcel): MovieReward {
            return source.run {
                MovieReward(
                    readString(),
                    readString(),
                    readInt(),
                    readInt() != 0
                )
            }
        }
    }
}
