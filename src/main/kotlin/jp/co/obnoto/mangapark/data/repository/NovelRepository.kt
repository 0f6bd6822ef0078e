/*
 * Calls the novel gRPC service for the novel viewer. It loads a chapter, closes it with whether it
 * was read, and votes, each on a new stub with a fresh deadline.
 */
package jp.co.obnoto.mangapark.data.repository

import app.api.proto.novel.NovelCloseRequest
import app.api.proto.novel.NovelServiceGrpc
import app.api.proto.novel.NovelViewerRequest
import app.api.proto.novel.NovelViewerResponse
import jp.co.obnoto.mangapark.data.api.ApiClient

/** The novel viewer's calls. Blocking; failures throw StatusRuntimeException. */
class NovelRepository(private val apiClient: ApiClient) {
    private fun stub() = NovelServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    fun viewer(chapterId: Int): NovelViewerResponse =
        stub().getNovelViewer(NovelViewerRequest.newBuilder().setChapterId(chapterId).build())

    /**
     * The close answer is discarded. Only a thrown StatusRuntimeException tells the caller the
     * call failed.
     */
    fun close(chapterId: Int, isRead: Boolean) {
        stub().close(NovelCloseRequest.newBuilder().setChapterId(chapterId).setIsRead(isRead).build())
    }

    /**
     * Reuses NovelViewerRequest to name the chapter and returns only the vote count from the
     * answer.
     */
    fun vote(chapterId: Int): Int = stub().vote(NovelViewerRequest.newBuilder().setChapterId(chapterId).build()).voteCount
}
