/*
 * Types passed between the player's view model, its screen and the playback service.
 * RadioPlayerEvent carries one-off requests and data to the screen. RadioPlayerError is what the
 * playback service sends through its onError callback. The two extension properties derive a
 * purchase flag and a theme colour string from data models.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import jp.co.obnoto.mangapark.data.model.Chapter.AccessLevel
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Colors
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest

/**
 * What the player's view model asks its screen to do (the fragment also names these the player's
 * actions): the view model's requests and the screen's own navigation, one set.
 */
sealed class RadioPlayerEvent {
    /**
     * Carries a ready-built comment request for the screen to act on.
     */
    data class CommentRequest(val request: ChapterCommentRequest) : RadioPlayerEvent()
    object PlayStarted : RadioPlayerEvent()
    /** A paid episode asks before [action] (the viewer check, then play) runs. */
    data class ConfirmCoinConsume(val action: () -> Unit) : RadioPlayerEvent()
    data class CoinConsume(val request: CoinConsumeConfirmRequest) : RadioPlayerEvent()
    data class ChapterJump(val chapterId: Int) : RadioPlayerEvent()
    /**
     * Carries the API error for the screen to present.
     */
    data class ShowError(val error: ApiError) : RadioPlayerEvent()
    object Finish : RadioPlayerEvent()
    /**
     * A null secondaryButtonTitle asks for a dialog with only the primary button.
     */
    data class ShowDialog(
        val title: String,
        val message: String,
        val primaryButtonTitle: String,
        val secondaryButtonTitle: String?
    ) : RadioPlayerEvent()
    data class ResultTitleId(val titleId: Int) : RadioPlayerEvent()
    data class OpenEvent(val event: Event?) : RadioPlayerEvent()
    object OpenSkyflag : RadioPlayerEvent()
}

/** What went wrong with playback, as the playback service reports it. */
sealed class RadioPlayerError {
    /**
     * Sent when play is called on a track with no media url.
     */
    object NotPurchased : RadioPlayerError()
    /**
     * Sent when playback reaches its end, not only on a failure.
     */
    object Stopped : RadioPlayerError()
    /**
     * Sent for every ExoPlayer error, whatever its cause.
     */
    object NetworkError : RadioPlayerError()
}

/** The service view model's status: the service reported something. */
sealed class RadioPlayerServiceStatus {
    /**
     * Carries no data; the receiver reads the current values again.
     */
    object Changed : RadioPlayerServiceStatus()
}

/** Sold for coins and open: bought. */
val Chapter.isPurchased: Boolean
    get() = isBoughtWithCoin && consumeType == AccessLevel.FREE

/** The title's theme colour (its button colour), as "#AARRGGBB". */
val Colors.theme: String
    get() = button.hex
