/*
 * Enumerates the page-loading quality settings the viewer can use.
 */
package jp.co.obnoto.mangapark.data.model

/** The quality the viewer loads pages in. */
enum class ImageQuality {
    ADAPTIVE,
    HIGH,
    LOW
}
