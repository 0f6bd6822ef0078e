/*
 * The open cases hand an intent to the tutorial's parent fragment, Error only replaces the
 * dialog's message, and only Cancel closes it.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.firstrecommendedtitle

import jp.co.obnoto.mangapark.data.model.ApiError

/** What the first-recommended-title popup ends with (FirstRecommendedTitleViewModel.recommendedTitleResult). */
sealed class FirstRecommendedTitleResult {
    data class OpenEpisode(val titleId: Int, val episodeId: Int) : FirstRecommendedTitleResult()
    data class OpenTitle(val titleId: Int) : FirstRecommendedTitleResult()
    /**
     * Its ApiError's message is shown in the dialog.
     */
    data class Error(val error: ApiError) : FirstRecommendedTitleResult()
    object Cancel : FirstRecommendedTitleResult()
}
