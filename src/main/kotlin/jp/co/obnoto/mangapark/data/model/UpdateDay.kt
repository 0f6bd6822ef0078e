package jp.co.obnoto.mangapark.data.model

/** The weekday a serial title is updated on; NONE for titles with no weekly day. */
enum class UpdateDay {
    MON,
    TUE,
    WED,
    THU,
    FRI,
    SAT,
    SUN,
    NONE
}
