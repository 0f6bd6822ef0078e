/*
 * Numbers the weekdays from Monday 0 to Sunday 6, with NONE as 7 after them; ModelConverter maps
 * each value to its tab.
 */
package jp.co.obnoto.mangapark.data.model

/**
 * The weekday a serial title is updated on; NONE for titles with no weekly day. [id] is the day's
 * series tab, Monday first (TimeFormat.currentDayOfWeek counts the same way).
 */
enum class UpdateDay(val id: Int) {
    MON(0),
    TUE(1),
    WED(2),
    THU(3),
    FRI(4),
    SAT(5),
    SUN(6),
    NONE(7)
}
