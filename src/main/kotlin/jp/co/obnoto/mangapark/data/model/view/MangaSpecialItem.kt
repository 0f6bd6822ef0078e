/*
 * Builds a special feature page's model from a SpecialResponse. The heading fields are copied and
 * the colour code is wrapped in Info. Each listed title becomes an Item pairing its
 * TitleIndexMapper result with its comment.
 */
package jp.co.obnoto.mangapark.data.model.view

import app.api.proto.special.SpecialResponse
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.TitleIndexMapper

/** A special feature page: heading, main visual, text and its titles, each with a comment. */
data class MangaSpecialItem(
    val id: Int,
    val title: String,
    val description: String,
    val mainVisualUrl: String,
    val info: Info,
    val items: List<Item>
) {
    /** The special's colour ("#RRGGBB"). */
    data class Info(val colorCode: String)

    /**
     * One title of the special, in the response's order, with the special's own comment on it.
     */
    data class Item(val titleIndex: TitleIndex, val comment: String)

    companion object factory {
        fun create(res: SpecialResponse) = MangaSpecialItem(
            res.id, res.title, res.description, res.mainVisualUrl, Info(res.colorCode),
            res.titlesList.map { Item(TitleIndexMapper.map(it.title), it.comment) }
        )
    }
}
