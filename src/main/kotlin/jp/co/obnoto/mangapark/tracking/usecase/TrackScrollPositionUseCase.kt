/*
 * Logs the manga top's scroll position and offset at debug level; nothing is sent anywhere else.
 */
package jp.co.obnoto.mangapark.tracking.usecase

import timber.log.Timber

/** Records how far the manga top was scrolled; the analytics service is not rebuilt, so it goes to the log. */
class TrackScrollPositionUseCase {
    operator fun invoke(position: Int, offset: Int) {
        Timber.d("scroll position %d offset %d", position, offset)
    }
}
