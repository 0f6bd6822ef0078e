/*
 * Sends an Event or a URL to a screen through the given activity. route(event) first checks
 * specialId, which wins over every event type, and then branches on eventType. handle and open are
 * other names for route(event). route(url) turns the URL into a DeepLink and chooses between this
 * app, the DeepLink handler and the browser.
 */
package jp.co.obnoto.mangapark.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.navigation.deeplink.DeepLink
import jp.co.obnoto.mangapark.ui.reward.top.RewardTopActivity
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.manga.special.LegacyMangaSpecialActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import timber.log.Timber

/** Opens what a banner or event names: its special page, its title, its page in the browser or the in-app browser, its link, or its popup. */
class ActionRouter(private val activity: Activity) {

    /** [onDismiss] runs when the popup a DISPLAY event shows is closed. */
    fun route(event: Event, onDismiss: (() -> Unit)? = null) {
        // An event that names a special feature opens its page, whatever its kind.
        if (event.specialId > 0) return activity.startActivity(LegacyMangaSpecialActivity.createIntent(activity, event.specialId))
        // Types with no branch here are only logged, so the tap opens nothing.
        when (event.eventType) {
            EventType.BROWSER -> openBrowser(Uri.parse(event.url))
            EventType.TITLE -> activity.startActivity(
                LegacyMangaTitleDetailActivity.createIntent(activity, event.titleId, event.titleGenre)
            )
            EventType.WEBVIEW -> activity.startActivity(CustomWebViewActivity.createIntent(activity, url = event.url))
            // The popup shows remainingPr. OK has no action of its own, and onDismiss runs
            // whenever the dialog closes, whether by OK, by back or by a tap outside it.
            EventType.DISPLAY -> AlertDialog.Builder(activity)
                .setMessage(event.remainingPr)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { onDismiss?.invoke() }
                .show()
            EventType.REWARD -> activity.startActivity(RewardTopActivity.createIntent(activity, event.rewardId))
            else -> Timber.d("no screen for event %s", event.eventType)
        }
    }

    fun handle(event: Event) = route(event)

    fun open(event: Event) = route(event)

    /** An app link goes to its screen (top tabs through the shell); any other to the browser. */
    fun route(url: String) {
        val uri = Uri.parse(url)
        val link = DeepLink.from(uri)
        when {
            // An internal link is sent again as a VIEW intent limited to this app's package, so
            // this app's own intent filters pick the screen and no app chooser appears.
            link.isInternal -> activity.startActivity(
                Intent(Intent.ACTION_VIEW, uri).setPackage(activity.packageName)
            )
            // A supported link that is not internal goes straight to DeepLinkHandler.
            link.isSupported -> DeepLink.DeepLinkHandler(activity).handle(link)
            else -> openBrowser(uri)
        }
    }

    /**
     * An implicit VIEW intent; when no app can open the URI, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    private fun openBrowser(uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
