/*
 * Enumerates the reading modes a chapter can have before it is bought.
 */
package jp.co.obnoto.mangapark.data.model

/** How a chapter can be read before it is bought (Chapter.readType). */
enum class ReadType {
    NORMAL,
    SAKIYOMI,
    MORE_SAKIYOMI,
    PREMIUM
}
