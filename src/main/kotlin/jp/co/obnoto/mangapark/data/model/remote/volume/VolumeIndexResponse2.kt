/*
 * Converts a volume index response into the volume list's model. The title id and name go into
 * TitleMetaData and the theme's three colours into Theme. Each volume becomes a Chapter in API
 * order, and the header message and free-message flag are copied.
 */
package jp.co.obnoto.mangapark.data.model.remote.volume

import app.api.proto.volume.VolumeIndexResponse
import app.api.proto.volume.VolumeTheme
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.toChapter

/** A title's comic volumes as the volume list shows them (ui/manga/volume/list). */
data class VolumeIndexResponse2(
    val titleMetaData: TitleMetaData,
    val headerMessage: String,
    val theme: Theme,
    val chapters: List<Chapter>,
    val shouldShowFreeMessage: Boolean
) {
    /**
     * Groups the title's id and name, which the list shows above its volumes.
     */
    data class TitleMetaData(val titleId: Int, val titleName: String)

    /** Colours as "#RRGGBB" strings. */
    data class Theme(val backgroundColor: String, val accentColor: String, val textColor: String) {
        companion object {
            /**
             * Copies the background, accent and text colours unchanged.
             */
            fun from(theme: VolumeTheme) = Theme(theme.backgroundColor, theme.accentColor, theme.textColor)
        }
    }

    companion object {
        /**
         * showFreeMessage is renamed shouldShowFreeMessage; nothing is filtered, so an empty
         * volume list gives an empty chapters list.
         */
        fun from(response: VolumeIndexResponse) = VolumeIndexResponse2(
            TitleMetaData(response.titleId, response.titleName),
            response.headerMessage,
            Theme.from(response.theme),
            response.volumesList.map { it.toChapter() },
            response.showFreeMessage
        )
    }
}
