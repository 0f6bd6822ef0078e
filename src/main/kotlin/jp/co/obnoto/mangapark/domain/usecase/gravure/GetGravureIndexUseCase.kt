/*
 * Fetches the gravure tab through TabsRepository inside the shared apiCall, which runs on
 * Dispatchers.IO and returns a Result.
 */
package jp.co.obnoto.mangapark.domain.usecase.gravure

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.GravureItem
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall
import jp.co.obnoto.mangapark.repository.grpc.TabsRepository

/** The gravure tab's items, newest first. */
data class GravureIndex(val items: List<GravureItem>)

class GetGravureIndexUseCase(private val repository: TabsRepository) {
    /**
     * Each title becomes one GravureItem, in the answer's order. A gRPC status error becomes a
     * Failure.
     */
    suspend fun execute(): Result<GravureIndex> =
        apiCall { GravureIndex(repository.gravureIndex().titlesList.map { GravureItem(TitleIndex.create(it)) }) }
}
