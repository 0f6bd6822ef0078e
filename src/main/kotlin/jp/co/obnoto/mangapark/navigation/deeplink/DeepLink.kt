/*
 * Parses a URI into a typed link and opens it. from sorts the URI by scheme, then host, then path:
 * mangapark top links become tab types, title links become a Title or a Chapter, ranking and
 * account get their own types, http(s) becomes Web, and anything else becomes Unknown. fromIntent
 * keeps only supported links. DeepLinkHandler maps the other links to an intent, marks each link
 * consumed and starts the intent when there is one.
 */
package jp.co.obnoto.mangapark.navigation.deeplink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.ui.setting.top.SettingTopActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/**
 * A link into the app. `mangapark://top/<tab>`
 * opens a tab of the top shell; `mangapark://ranking` and `mangapark://account` open their screens, a
 * title link the title's page or its chapter in the viewer;
 * http(s) links open in the browser.
 */
abstract class DeepLink(val uri: Uri) {

    /** Set once the link has been acted on, so that it is not handled twice. */
    var consumed = false

    /** A tab of the top shell, handled by the shell itself. */
    open fun isTopPage() = false

    /** The app opens the link itself instead of loading it as a page. */
    open val isSupported get() = true

    /** The link is opened through the top shell. */
    val isInternal get() = isTopPage()

    /**
     * The base of every top-shell tab link: isTopPage, and so isInternal, is true for all its
     * subclasses.
     */
    abstract class TopPageDeepLink(uri: Uri) : DeepLink(uri) {
        override fun isTopPage() = true
    }

    /**
     * One class per tab segment accepted by from; each adds nothing but its type.
     */
    class GravureDeepLink(uri: Uri) : TopPageDeepLink(uri)
    class SeiyuRadioDeepLink(uri: Uri) : TopPageDeepLink(uri)
    class ZenwaDeepLink(uri: Uri) : TopPageDeepLink(uri)
    class MangaDeepLink(uri: Uri) : TopPageDeepLink(uri)
    class MangaSeriesDeepLink(uri: Uri) : TopPageDeepLink(uri)
    class StoreDeepLink(uri: Uri) : TopPageDeepLink(uri)
    class LabDeepLink(uri: Uri) : TopPageDeepLink(uri)

    /** A title, or one of its chapters: `mangapark://title/<titleId>[/chapter/<chapterId>]`. */
    class Title(uri: Uri, val titleId: Int) : DeepLink(uri)
    class Chapter(uri: Uri, val titleId: Int, val chapterId: Int) : DeepLink(uri)

    class Ranking(uri: Uri) : DeepLink(uri)
    class Account(uri: Uri) : DeepLink(uri)

    /**
     * Unsupported, so fromIntent drops it, though DeepLinkHandler still opens one passed to it
     * directly with ACTION_VIEW.
     */
    class Web(uri: Uri) : DeepLink(uri) {
        override val isSupported get() = false
    }

    class Unknown(uri: Uri) : DeepLink(uri) {
        override val isSupported get() = false
    }

    /** Opens the screen a link that is not a top tab names. */
    class DeepLinkHandler(private val activity: Activity) {
        fun handle(link: DeepLink) {
            // Tab links and Unknown fall to else and yield null. A Chapter opens the manga viewer
            // straight away with every flag false, and its titleId is not used.
            val intent = when (link) {
                is Ranking -> RankingActivity.createIntent(activity)
                is Account -> SettingTopActivity.createIntent(activity)
                is Title -> LegacyMangaTitleDetailActivity.createIntent(activity, link.titleId, TitleGenre.MANGA)
                is Chapter -> MangaViewerActivity.createIntent(
                    activity, MangaViewerRequest.create(link.chapterId, false, false, false, TitleGenre.MANGA)
                )
                is Web -> Intent(Intent.ACTION_VIEW, link.uri)
                else -> null
            }
            // Set whether or not an intent was built, so a tab or Unknown link passed here also
            // counts as handled.
            link.consumed = true
            intent?.let { activity.startActivity(it) }
        }
    }

    companion object {
        const val SCHEME = "mangapark"

        /**
         * Example: scheme mangapark, host top and last segment store yield StoreDeepLink; last
         * segment other yields Unknown; only the last segment counts for top.
         */
        fun from(uri: Uri): DeepLink = when (uri.scheme) {
            SCHEME -> when (uri.host) {
                "top" -> when (uri.lastPathSegment) {
                    "gravure" -> GravureDeepLink(uri)
                    "radio" -> SeiyuRadioDeepLink(uri)
                    "zenwa" -> ZenwaDeepLink(uri)
                    "manga" -> MangaDeepLink(uri)
                    "series" -> MangaSeriesDeepLink(uri)
                    "store" -> StoreDeepLink(uri)
                    "lab" -> LabDeepLink(uri)
                    else -> Unknown(uri)
                }
                "title" -> titleLink(uri)
                "ranking" -> Ranking(uri)
                "account" -> Account(uri)
                else -> Unknown(uri)
            }
            "http", "https" -> Web(uri)
            else -> Unknown(uri)
        }

        /**
         * Path segments start after the host, so segment 0 is the title id; a missing or
         * non-numeric one gives Unknown.
         */
        private fun titleLink(uri: Uri): DeepLink {
            val titleId = uri.pathSegments.getOrNull(0)?.toIntOrNull() ?: return Unknown(uri)
            // Example: segments 12, chapter, 34 give chapterId 34, while 12, page, 34 or 12,
            // chapter, x give null, so the link falls back to a Title.
            val chapterId = uri.pathSegments.takeIf { it.getOrNull(1) == "chapter" }?.getOrNull(2)?.toIntOrNull()
            return if (chapterId == null) Title(uri, titleId) else Chapter(uri, titleId, chapterId)
        }

        fun parse(link: String) = from(Uri.parse(link))

        /** The supported link the intent carries as its data, if any. */
        fun fromIntent(intent: Intent): DeepLink? = intent.data?.let(::from)?.takeIf { it.isSupported }
    }
}
