/*
 * Pulls the in-app link out of an incoming Uri. App-scheme links pass through unchanged. Any other
 * link yields the parsed value of its link parameter, but only when that value has a scheme.
 */
package links

import android.net.Uri

/**
 * The app link a received link carries: an app-scheme link as it is, or the one a dynamic link
 * names in its "link" parameter; null when there is none, so the link is for other apps.
 */
object LinkUriResolver {
    private const val LINK_PARAMETER = "link"

    fun sanitize(uri: Uri?): Uri? {
        // Opaque URIs, such as mailto:, have no query to read, so they give null.
        if (uri == null || uri.isOpaque) return null
        if (uri.scheme == APP_SCHEME) return uri
        val link = uri.getQueryParameter(LINK_PARAMETER)?.takeIf { it.isNotBlank() } ?: return null
        // A relative link has no scheme and gives null.
        return Uri.parse(link).takeIf { !it.scheme.isNullOrEmpty() }
    }

    const val APP_SCHEME = "mangapark"
}
