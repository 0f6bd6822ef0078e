/*
 * Navigation targets for the splash: plain objects for a normal start and for the tutorial, and
 * data classes that carry the launch link, an API error, a notice to acknowledge, or maintenance
 * texts.
 */
package jp.co.obnoto.mangapark.view.splash

import android.net.Uri
import jp.co.obnoto.mangapark.data.model.Announcement
import jp.co.obnoto.mangapark.data.model.ApiError

/** Where the splash goes next (SplashViewModel.navigationEvents). */
sealed class SplashNavigation {
    object Start : SplashNavigation()
    object Tutorial : SplashNavigation()
    data class Home(val uri: Uri?) : SplashNavigation()
    data class Error(val error: ApiError) : SplashNavigation()
    data class Notice(val announcement: Announcement) : SplashNavigation()
    /** Maintenance: the detail's title and message, both null when the detail could not be had. */
    data class Failure(val title: String?, val message: String?) : SplashNavigation()
}

