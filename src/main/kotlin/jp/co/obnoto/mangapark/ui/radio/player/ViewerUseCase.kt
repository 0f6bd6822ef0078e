/*
 * Asks the server for the episode's player content and checks whether episode id comes back with a
 * media url.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import io.grpc.Status
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Asks the server whether the reader may open the episode now. */
class ViewerUseCase @Inject constructor(private val repository: RadioRepository) {

    /** Succeeds when episode [id] is open; with [requireOpen] a locked one fails as not purchased. */
    suspend fun checkViewer(id: Int, requireOpen: Boolean): ApiResult<Unit> = withContext(Dispatchers.IO) {
        try {
            // Open means some track carries this id and a non-empty url; the request never buys
            // anything.
            val open = repository.openPlayer(id, false).blockingGet().tracksList.any { it.chapter.id == id && it.mediaUrl.isNotEmpty() }
            // A locked episode fails only with requireOpen: with requireOpen false it succeeds
            // either way, otherwise the failure carries NOT_PURCHASED and the PERMISSION_DENIED
            // code.
            if (open || !requireOpen) ApiResult.ApiResultSuccess(Unit)
            else ApiResult.ApiResultFailure(ApiError.Message(NOT_PURCHASED, Status.Code.PERMISSION_DENIED.value()))
        } catch (e: StatusRuntimeException) {
            ApiResult.ApiResultFailure(ApiError.from(e))
        }
    }

    companion object {
        const val NOT_PURCHASED = "not purchased"
    }
}
