/*
 * Shows a web page in an in-app WebView, with a toolbar title and an optional footer holding back,
 * forward and reload buttons. onCreate reads the footer flag, title and URL from the Intent built
 * by createIntent. It then sets up the toolbar and attaches CustomWebViewClient and a
 * WebChromeClient before loading the URL. Supported deep links are handled by the app instead of
 * the WebView, and new-window links tapped by the user go to an external app. The title field is
 * shared: setupToolbar styles the toolbar from it, and onReceivedTitle fills it from the page only
 * when it is empty.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.CustomWebviewBinding
import jp.co.obnoto.mangapark.navigation.deeplink.DeepLink
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity as TopActivity
import jp.co.obnoto.mangapark.util.ActivityBindings.ActivityBinder
import jp.co.obnoto.mangapark.util.ActivityBindings.hide
import jp.co.obnoto.mangapark.util.ActivityBindings.show

class CustomWebViewActivity : BaseActivity() {

    private val binding: CustomWebviewBinding by ActivityBinder.bind(this, R.layout.activity_custom_webview)

    /**
     * An empty or null title means the page's own title is used once it arrives through
     * onReceivedTitle.
     */
    private var title: String? = null
    private var url: String? = null
    private var showFooter: Boolean = false

    /**
     * The back key first walks back through the WebView history, and only closes the activity when
     * there is no earlier page.
     */
    override fun onBackPressed() {
        if (binding.customWebview.canGoBack()) {
            binding.customWebview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras the activity finishes and returns at once, so no views are set up and
        // nothing loads; missing keys fall back to false and "".
        intent.extras?.let {
            showFooter = it.getBoolean(SHOW_FOOTER_KEY, false)
            title = it.getString(TITLE_KEY, "")
            url = it.getString(URL_KEY, "")
        } ?: run {
            finish()
            return
        }

        // This runs after the extras are read because setupToolbar picks the title text and style
        // from the title field.
        setupToolbar()

        binding.footer.visibility = if (showFooter) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding.customWebview.webViewClient = CustomWebViewClient()
        binding.customWebview.webChromeClient = object : WebChromeClient() {
            // This is reached because multiple-window support is turned on below; window requests
            // without a user gesture are refused with false, and for a tap requestFocusNodeHref
            // fills the message bundle with the focused link, whose "url" entry is opened through
            // openInBrowser.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                view?.let { webView ->
                    if (!isUserGesture) {
                        return false
                    }
                    // リンク先のURLを取得して外部ブラウザで開く
                    val message = webView.handler.obtainMessage().also {
                        webView.requestFocusNodeHref(it)
                    }
                    message.data.getString("url")?.let { linkUrl ->
                        openInBrowser(Uri.parse(linkUrl))
                    }
                    return true
                }
                return false
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                // タイトル未指定の場合はページのタイトルを使う
                if (TextUtils.isEmpty(this@CustomWebViewActivity.title)) {
                    this@CustomWebViewActivity.title = title
                }
                supportActionBar?.title = this@CustomWebViewActivity.title
            }
        }
        // With setSupportMultipleWindows(true), new-window requests go to onCreateWindow above
        // instead of loading in this view.
        binding.customWebview.settings?.let { settings ->
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportMultipleWindows(true)
        }
        binding.customWebview.loadUrl(url)
        // The footer buttons only act on the shared binding; their enabled state is refreshed in
        // onPageFinished.
        binding.back.setOnClickListener(BackClickListener(binding))
        binding.forward.setOnClickListener(ForwardClickListener(binding))
        binding.reloadButton.setOnClickListener(ReloadClickListener(binding))
    }

    // ツールバーの初期化
    private fun setupToolbar() {
        // The toolbar must be set as the action bar before supportActionBar is read just below.
        setSupportActionBar(binding.toolbar)

        supportActionBar?.let { actionBar ->
            // タイトルを設定
            if (!title.isNullOrBlank()) {
                actionBar.title = title
            }
            // ホームボタン (戻るボタン) を表示
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        binding.toolbar.run {
            if (!this@CustomWebViewActivity.title.isNullOrBlank()) {
                // 文字数が15文字を超える場合にフォントサイズを小さくする
                this@CustomWebViewActivity.title?.let {
                    // For example, a 16-character title gets ToolbarTitleSmall while a
                    // 15-character or blank title keeps ToolbarTitleDefault.
                    if (it.length > 15) {
                        setTitleTextAppearance(this@CustomWebViewActivity, R.style.ToolbarTitleSmall)
                    } else {
                        setTitleTextAppearance(this@CustomWebViewActivity, R.style.ToolbarTitleDefault)
                    }
                }
            } else {
                setTitleTextAppearance(this@CustomWebViewActivity, R.style.ToolbarTitleDefault)
            }

            setTitleTextColor(Color.WHITE)

            // 戻るボタン押下時の処理
            setNavigationOnClickListener {
                // The toolbar's up button closes the activity directly, unlike the back key, which
                // first walks the WebView history.
                AutoTrackHook.hookAction("android.view.View${'$'}OnClickListener#onClick", arrayOf<Any>(it))
                finish()
            }
        }
    }

    /**
     * Both public shouldOverrideUrlLoading overloads turn their input into a Uri and pass it to
     * the private overload; a null view or request returns false so the WebView loads the page
     * itself.
     */
    private inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (view != null && request != null) {
                val requestUrl = request.url
                return shouldOverrideUrlLoading(view, requestUrl)
            }
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, urlString: String?): Boolean {
            if (view != null && urlString != null) {
                val uri = Uri.parse(urlString)
                return shouldOverrideUrlLoading(view, uri)
            }
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // The progress bar is shown at each page start and hidden at each finish, when the
            // footer buttons are also enabled from the current history.
            binding.progressbar.show()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            binding.progressbar.hide()
            binding.back.isEnabled = binding.customWebview.canGoBack()
            binding.forward.isEnabled = binding.customWebview.canGoForward()
        }

        // 対応しているリンクならアプリ側で処理してtrueを返す
        private fun shouldOverrideUrlLoading(view: WebView, uri: Uri): Boolean {
            // Returns isSupported: true means the app opened the link and the WebView must not
            // load it, and false lets it load normally.
            return DeepLink
                    .from(uri)
                    .let { deepLink ->
                        (deepLink.isSupported).also { isSupported ->
                            if (isSupported) openLink(view, uri, deepLink)
                        }
                    }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Only failures of the main page show the offline message; failed subresources such as
            // images are ignored.
            if (null != request && request.isForMainFrame) {
                val msg = getString(R.string.error_off_line_title)
                // エラーメッセージ表示
                showError(msg)
            }
        }

        private fun openLink(view: WebView, uri: Uri, deepLink: DeepLink) {
            // Loading is stopped before handing off; internal links restart TopActivity with the
            // Uri, and all others go to DeepLinkHandler.
            view.stopLoading()
            if (deepLink.isInternal) {
                startActivity(TopActivity.createIntent(this@CustomWebViewActivity, uri))
            } else {
                DeepLink.DeepLinkHandler(this@CustomWebViewActivity).handle(deepLink)
            }
        }
    }

    private fun openInBrowser(uri: Uri) {
        // An ACTION_VIEW intent lets the system pick the app that opens the link.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    companion object {

        private const val SHOW_FOOTER_KEY = "showFooter"
        private const val TITLE_KEY = "title"
        private const val URL_KEY = "url"

        /**
         * The url is stored as given, even null; the default empty title makes the page title
         * appear in the toolbar.
         */
        fun createIntent(context: Context,
                         showFooter: Boolean = false,
                         title: String = "",
                         url: String?): Intent {
            return Intent(context, CustomWebViewActivity::class.java)
                    .apply {
                        putExtra(SHOW_FOOTER_KEY, showFooter)
                        putExtra(TITLE_KEY, title)
                        putExtra(URL_KEY, url)
                    }
        }
    }

    /**
     * Each listener holds only the binding, and back and forward check the history first, so a tap
     * with nowhere to go does nothing.
     */
    private class BackClickListener(private val binding: CustomWebviewBinding) : View.OnClickListener {
        override fun onClick(view: View) {
            // The click is reported to the tracking hook before it is handled, as in the other
            // listeners and the toolbar button.
            AutoTrackHook.hookAction("android.view.View${'$'}OnClickListener#onClick", arrayOf<Any>(view))
            if (binding.customWebview.canGoBack()) {
                binding.customWebview.goBack()
            }
        }
    }

    private class ForwardClickListener(private val binding: CustomWebviewBinding) : View.OnClickListener {
        override fun onClick(view: View) {
            AutoTrackHook.hookAction("android.view.View${'$'}OnClickListener#onClick", arrayOf<Any>(view))
            if (binding.customWebview.canGoForward()) {
                binding.customWebview.goForward()
            }
        }
    }

    private class ReloadClickListener(private val binding: CustomWebviewBinding) : View.OnClickListener {
        override fun onClick(view: View) {
            AutoTrackHook.hookAction("android.view.View${'$'}OnClickListener#onClick", arrayOf<Any>(view))
            binding.customWebview.reload()
        }
    }
}
