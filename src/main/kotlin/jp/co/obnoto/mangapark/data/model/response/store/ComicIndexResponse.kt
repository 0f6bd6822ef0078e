/*
 * Wraps a store title list response as comics, converting each title with TitleIndex.create in API
 * order.
 */
package jp.co.obnoto.mangapark.data.model.response.store

import app.api.proto.storelists.TitleListResponse
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** A store list of comics (the time-sale and free-comics lists). */
data class ComicIndexResponse(val comics: List<TitleIndex>) {
    companion object {
        fun from(response: TitleListResponse) = ComicIndexResponse(response.titlesList.map(TitleIndex::create))
    }
}
