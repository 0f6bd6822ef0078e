/*
 * Builds a TimeSale with every field zero; @JvmStatic lets Java call create() directly on the
 * object.
 */
package jp.co.obnoto.mangapark.data.model

/** The time sale of a chapter that is on no sale: no discount, no original price, no limit. */
object TimeSaleDefaults {
    @JvmStatic
    fun create() = TimeSale(0, 0, 0L)
}
