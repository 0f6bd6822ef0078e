/*
 * Fetches a radio or drama episode's player content over gRPC and maps the proto response into
 * RadioPlayerResponse. Both use cases send the same openContent call, which runs the blocking
 * request on the IO dispatcher. A StatusRuntimeException becomes a failure result; any other
 * exception is passed on to the caller.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import api.proto.radio2.RadioPlayerResponse as ProtoRadioPlayerResponse
import jp.co.obnoto.mangapark.data.model.ColorCode
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Colors
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult

/**
 * The player's content for a radio episode. The server has no separate coming-soon or skip form,
 * so [fetch] asks for the episode [id] either way; [isPurchase] buys a locked episode with coins first.
 */
class RadioResponseUseCase @Inject constructor(private val repository: RadioRepository) {

    suspend fun fetch(id: Int, isCommingSoon: Boolean, isSkip: Boolean, isPurchase: Boolean = false): ApiResult<RadioPlayerResponse> =
        repository.openContent(id, isPurchase)
}

/** The player's content for a voice-drama episode (the same call as radio; [isFree] changes nothing on it). */
class DramaResponseUseCase @Inject constructor(private val repository: RadioRepository) {
    suspend fun fetch(id: Int, isFree: Boolean, isSkip: Boolean, isPurchase: Boolean = false): ApiResult<RadioPlayerResponse> =
        repository.openContent(id, isPurchase)
}

/**
 * blockingGet blocks an IO worker thread until the reply comes, never the caller's thread.
 */
private suspend fun RadioRepository.openContent(id: Int, isPurchase: Boolean): ApiResult<RadioPlayerResponse> = withContext(Dispatchers.IO) {
    try {
        ApiResult.ApiResultSuccess(openPlayer(id, isPurchase).blockingGet().toResponse())
    } catch (e: StatusRuntimeException) {
        // Only gRPC status errors are caught; a mapping error from toResponse propagates out of
        // fetch.
        ApiResult.ApiResultFailure(ApiError.from(e))
    }
}

private fun ProtoRadioPlayerResponse.toResponse(): RadioPlayerResponse {
    // Each track keeps its media url as sent, so locked episodes stay in the list with an empty
    // url.
    val tracks = tracksList.map { RadioTrack(Chapter.fromProtoChapter(it.chapter), it.mediaUrl) }
    return RadioPlayerResponse(
        player = RadioPlayer(
            title = RadioTitle(titleId, title),
            genre = TitleGenre.create(genre),
            chapter = tracks.first { it.chapter.id == chapterId }.chapter,
            tracks = tracks,
        ),
        colors = Colors(ColorCode(backgroundColor), ColorCode(themeColor), ColorCode(themeColor)),
        coin = Coin(coin.free, coin.bonus, coin.paid),
        isCharacterContract = isCharacterContract,
    )
}
