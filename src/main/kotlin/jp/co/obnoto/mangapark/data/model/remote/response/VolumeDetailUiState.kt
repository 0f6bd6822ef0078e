/*
 * Turns a volume detail API response into the state the volume page binds to. from copies the ids
 * and texts and wraps the volume chapter in VolumeVariant. It maps the theme into Colors and turns
 * three title lists into TripleTitleIndex values. The getters derive the message flag, price, sale
 * deadline and button states on every read. remainingTime shows the formatted limit plus まで only
 * when TimeFormatter.isSet accepts it.
 */
package jp.co.obnoto.mangapark.data.model.remote.response

import app.api.proto.volume.VolumeDetailResponse
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TripleTitleIndex
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.util.TimeFormatter

/** One comic volume's page (ui/manga/volume/detail): the volume, its price and the rows below it. */
data class VolumeDetailUiState(
    val volumeId: Int,
    val titleId: Int,
    val title: String,
    val shareUrl: String,
    val message: String,
    val volume: VolumeVariant,
    val colors: Colors,
    val chapters: TripleTitleIndex,
    val sameAuthorTitles: TripleTitleIndex,
    val recommendedTitles: TripleTitleIndex
) {
    /**
     * A message made only of spaces counts as no message.
     */
    val hasMessage: Boolean get() = message.isNotBlank()
    /**
     * The price is the chapter's coinLabel even for a bought volume; statusText is what swaps in
     * the purchased label.
     */
    val price: String get() = volume.chapter.coinLabel
    /** The time sale's end, empty when the volume is not on sale. */
    val remainingTime: String get() = volume.chapter.timeSale.timeLimit.let { if (TimeFormatter.isSet(it)) TimeFormatter.format(it) + "まで" else "" }

    /** Primary = the theme's background, secondary = its accent, accent = its text colour. */
    data class Colors(val primary: String, val secondary: String, val accent: String)

    /** The volume with what its buttons show: buy while it is not bought, trial read always. */
    data class VolumeVariant(val chapter: Chapter) {
        /**
         * Only the PURCHASED access state counts, so every other state shows the buy button.
         */
        val isPurchased: Boolean get() = chapter.accessState == Chapter.AccessState.PURCHASED
        /**
         * A bought volume shows PURCHASED in place of its price.
         */
        val statusText: String get() = if (isPurchased) PURCHASED else chapter.coinLabel
        val isPrimaryButtonVisible: Boolean get() = !isPurchased
        val isSecondaryButtonVisible: Boolean get() = true
    }

    companion object {
        /**
         * The status label that VolumeVariant shows for a bought volume.
         */
        const val PURCHASED = "購入済み"

        /**
         * The volume id comes from the volume message itself. sameTitleVolumesList fills chapters,
         * so that row lists the title's other volumes rather than episodes.
         */
        fun from(response: VolumeDetailResponse) = VolumeDetailUiState(
            response.volume.id,
            response.titleId,
            response.titleName,
            response.shareUrl,
            response.message,
            VolumeVariant(response.volume.toChapter()),
            Colors(response.theme.backgroundColor, response.theme.accentColor, response.theme.textColor),
            TripleTitleIndex.create(response.sameTitleVolumesList),
            TripleTitleIndex.create(response.sameAuthorTitlesList),
            TripleTitleIndex.create(response.recommendedTitlesList)
        )
    }
}
