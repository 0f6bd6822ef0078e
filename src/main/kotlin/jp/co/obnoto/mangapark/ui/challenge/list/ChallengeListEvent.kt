/*
 * One-shot requests from the challenge list's view model to its dialog.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import jp.co.obnoto.mangapark.data.model.ApiError

/** What the challenge list asks its dialog to do once. */
sealed class ChallengeListEvent {
    /** A receive failed: show the error, whose retry repeats it. */
    data class ShowTitleListingEvent(val error: ApiError) : ChallengeListEvent()
    /**
     * Opens the title detail of this id, in the manga genre.
     */
    data class OpenMangaEvent(val titleId: Int) : ChallengeListEvent()
    object OpenHomeEvent : ChallengeListEvent()
    object ShowChallengeEmptyEvent : ChallengeListEvent()
    /**
     * Opened as a browser intent.
     */
    data class OpenUrlEvent(val url: String) : ChallengeListEvent()
}
