/*
 * Turns the API's epoch seconds into shown text and finds the reset times of the free counters.
 * Seconds are multiplied by 1000 for Date and for the current-time check, and a time of 0 or less
 * counts as unset, so format gives "" and isPast gives false. Dates use the yyyy/MM/dd pattern
 * with Locale.JAPAN. formatTime gives 125 as "2:05".
 */
package jp.co.obnoto.mangapark.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Times from the API are epoch seconds; 0 means "not set". Dates are shown in the device's zone.
 */
object TimeFormatter {

    enum class TimeFormat(val pattern: String) {
        DATE("yyyy/MM/dd");

        /**
         * Calendar counts Sunday as 1 up to Saturday as 7, so adding 5 and taking the remainder by
         * 7 maps Monday (2) to 0, Saturday (7) to 5 and Sunday (1) to 6.
         */
        companion object {
            /** Today's weekday counted from Monday (0) to Sunday (6). */
            fun currentDayOfWeek(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        }
    }

    /** Epoch seconds as text in [format]; an unset time gives "". */
    @JvmStatic
    @JvmOverloads
    fun format(seconds: Long, format: TimeFormat = TimeFormat.DATE): String =
        if (isSet(seconds)) SimpleDateFormat(format.pattern, Locale.JAPAN).format(Date(seconds * 1000)) else ""

    /** A play time in seconds as "m:ss" (the player's clock). */
    @JvmStatic
    fun formatTime(seconds: Int): String = String.format(Locale.JAPAN, "%d:%02d", seconds / 60, seconds % 60)

    /**
     * Negative values count as unset, the same as 0.
     */
    @JvmStatic
    fun isSet(seconds: Long): Boolean = seconds > 0L

    /** True for a set time that lies before now. */
    @JvmStatic
    fun isPast(seconds: Long): Boolean = isSet(seconds) && seconds * 1000 < System.currentTimeMillis()

    /** The free counters (e.g. movie rewards) reset at noon and at midnight. */
    val timeFormat = ResetTime

    object ResetTime {
        /** The next reset seen from a morning: today at noon. */
        fun resetCalendarAm(): Calendar = today(12)

        /** The next reset seen from an afternoon: the coming midnight. */
        fun resetCalendarPm(): Calendar = today(0).apply { add(Calendar.DAY_OF_MONTH, 1) }

        /**
         * Keeps today's date and sets the hour with zero minutes, seconds and milliseconds. So at
         * 15:20, resetCalendarPm gives 00:00 of the next day, and resetCalendarAm gives 12:00
         * today even if that time has already passed.
         */
        private fun today(hour: Int): Calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
