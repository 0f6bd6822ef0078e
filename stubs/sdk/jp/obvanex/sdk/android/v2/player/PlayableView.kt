// Stand-in for the obvanex ad SDK's playable (HTML) ad view (jp.obvanex.sdk.android.v2): with no
// ad fetched there is nothing to draw into the player's WebView.
package jp.obvanex.sdk.android.v2.player

import android.content.Context
import android.webkit.WebView

class PlayableView(context: Context, val webView: WebView)
