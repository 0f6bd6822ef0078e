// Stand-in for the obvanex ad SDK's video view (jp.obvanex.sdk.android.v2): with no ad fetched
// there is no video to play in the player's WebView.
package jp.obvanex.sdk.android.v2.advideoview

import android.content.Context
import android.webkit.WebView

class VideoViewWrapper(context: Context, val webView: WebView) : IVideoViewWrapper
