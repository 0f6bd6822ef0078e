package jp.co.obnoto.mangapark.domain.repository

import e.h.h.h_2
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import proto.api.park.LastReadIndexRequest
import proto.api.park.TopShellServiceGrpc

/** What was read (clusters §28: one home for the LegacyHistoryRepository names). */
class LegacyHistoryRepository(private val apiClient: ApiClient) {

    /** The read log: the titles last read, newest first. */
    fun fetchLastReadIndex(): Single<h_2> = Single.fromCallable {
        val response = TopShellServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getLastReadIndex(LastReadIndexRequest.getDefaultInstance())
        h_2(response.titleNamesList.toList())
    }
}
