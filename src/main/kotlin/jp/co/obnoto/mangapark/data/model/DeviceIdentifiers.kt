package jp.co.obnoto.mangapark.data.model

/** Identifiers the ad helpers load with. */
object DeviceIdentifiers {
    /** An ad network's unit id. */
    data class AdUnit(val id: String)
}
