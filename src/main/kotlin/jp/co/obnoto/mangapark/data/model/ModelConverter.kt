/*
 * Maps update days to series tabs and back, with one tab for each weekday.
 */
package jp.co.obnoto.mangapark.data.model

/** The series tabs: one per weekday, and the every-day tab that also lists ended series. */
enum class ModelConverter(val updateDay: UpdateDay) {
    MON(UpdateDay.MON),
    TUE(UpdateDay.TUE),
    WED(UpdateDay.WED),
    THU(UpdateDay.THU),
    FRI(UpdateDay.FRI),
    SAT(UpdateDay.SAT),
    SUN(UpdateDay.SUN),
    /**
     * EVERYDAY and END both carry UpdateDay.NONE, and from takes the first match in declaration
     * order, so NONE gives EVERYDAY and never END; keep EVERYDAY declared first.
     */
    EVERYDAY(UpdateDay.NONE),
    /** Ended series; shown on the every-day tab. */
    END(UpdateDay.NONE);

    /**
     * fromDay compares constant names exactly, so "MON" gives MON while "mon" falls back to
     * EVERYDAY.
     */
    companion object {
        /** The tab of [updateDay]; a title with no weekly day is on the every-day tab. */
        fun from(updateDay: UpdateDay) = values().first { it.updateDay == updateDay }

        /**
         * This is the same lookup as from; every UpdateDay has a constant here, so first never
         * throws.
         */
        fun fromUpdateDay(updateDay: UpdateDay) = from(updateDay)

        /** The converter named [day]; any other name is the every-day tab. */
        fun fromDay(day: String) = values().firstOrNull { it.name == day } ?: EVERYDAY
    }
}
