package jp.co.obnoto.mangapark.data.repository

import app.api.proto.catalog.BookmarkRequest
import app.api.proto.catalog.PurchaseChapterRequest
import app.api.proto.catalog.PurchaseChapterResponse
import app.api.proto.catalog.TitleDetailRequest
import app.api.proto.catalog.TitleDetailResponse
import app.api.proto.catalog.TitleDetailServiceGrpc
import jp.co.obnoto.mangapark.data.api.ApiClient

/** A title's detail, its bookmark and buying its chapters. Blocking; failures throw StatusRuntimeException. */
class TitleDetailRepository(private val apiClient: ApiClient) {
    private fun stub() = TitleDetailServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    fun detail(titleId: Int): TitleDetailResponse =
        stub().getTitleDetail(TitleDetailRequest.newBuilder().setTitleId(titleId).build())

    fun addBookmark(titleId: Int): Boolean =
        stub().addBookmark(BookmarkRequest.newBuilder().setTitleId(titleId).build()).isBookmarked

    fun deleteBookmark(titleId: Int): Boolean =
        stub().deleteBookmark(BookmarkRequest.newBuilder().setTitleId(titleId).build()).isBookmarked

    fun purchaseChapter(chapterId: Int): PurchaseChapterResponse =
        stub().purchaseChapter(PurchaseChapterRequest.newBuilder().setChapterId(chapterId).build())
}
