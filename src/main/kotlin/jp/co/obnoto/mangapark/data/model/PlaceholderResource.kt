/*
 * Gives the chiramise page size as 120 × 180 dp, converted to pixels by DimenConverter on each
 * call.
 */
package jp.co.obnoto.mangapark.data.model

import jp.co.obnoto.mangapark.shared.util.DimenConverter

/** The size, in pixels, of a chiramise page image and so of its placeholder. */
object PlaceholderResource {
    fun width(): Int = DimenConverter.toPx(120)

    fun height(): Int = DimenConverter.toPx(180)
}
