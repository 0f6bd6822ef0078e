/*
 * Converts two store list responses. TitleIndexResponse maps each title with TitleIndex.create,
 * the same conversion ComicIndexResponse uses for the same response type. VolumeIndexResponse maps
 * each volume to a Chapter.
 */
package jp.co.obnoto.mangapark.data.model.response.store

import app.api.proto.storelists.LastUpdatedVolumesResponse
import app.api.proto.storelists.TitleListResponse
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.toChapter

/** A store list of titles. */
data class TitleIndexResponse(val titles: List<TitleIndex>) {
    companion object {
        fun from(response: TitleListResponse) = TitleIndexResponse(response.titlesList.map(TitleIndex::create))
    }
}

/** The newest comic volumes; [hasNext] when more follow. */
data class VolumeIndexResponse(val chapters: List<Chapter>, val comicInfo: String, val seriesInfo: String, val hasNext: Boolean) {
    companion object {
        /**
         * Volumes keep API order, and comicInfo, seriesInfo and hasNext are copied as they are.
         */
        fun from(response: LastUpdatedVolumesResponse) = VolumeIndexResponse(
            response.volumesList.map { it.toChapter() }, response.comicInfo, response.seriesInfo, response.hasNext
        )
    }
}
