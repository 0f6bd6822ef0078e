package jp.co.obnoto.mangapark.data.model

/** The quality the viewer loads pages in (clusters: one home for the ImageQuality names). */
enum class ImageQuality {
    ADAPTIVE,
    HIGH,
    LOW
}
