/*
 * Turns a radio detail API response into the model the detail screen binds to, copying the header
 * fields as they are and keeping the episodes in the response's order.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.radio.RadioDetailResponse

/** A radio or voice-drama title as its detail screen shows it: header, colours and episodes. */
data class DramaDetail(
    val titleId: Int,
    val genre: TitleGenre,
    val title: String,
    val description: String,
    val actorName: String,
    val imageUrl: String,
    val status: Status,
    val chapters: List<Chapter>
) {
    data class Status(val themeColor: ColorCode, val backgroundColor: ColorCode)

    companion object {
        /**
         * Maps the genre through TitleGenre.create, wraps both colour values in ColorCode and
         * converts each episode with toChapter.
         */
        fun create(response: RadioDetailResponse) = DramaDetail(
            titleId = response.titleId,
            genre = TitleGenre.create(response.genre),
            title = response.title,
            description = response.description,
            actorName = response.actorName,
            imageUrl = response.imageUrl,
            status = Status(ColorCode(response.themeColor), ColorCode(response.backgroundColor)),
            chapters = response.chaptersList.map { it.toChapter() }
        )
    }
}
