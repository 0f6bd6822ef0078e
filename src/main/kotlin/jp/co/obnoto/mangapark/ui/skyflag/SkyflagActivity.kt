/*
 * Shows the offer wall in a WebView with JavaScript on and carries out what its view model
 * decides. Every link the page follows goes to the view model, which returns whether the WebView
 * should skip it. Page start and finish toggle the loading state, and load errors are passed on
 * with their request. One-shot events then load an address, open the browser, close the screen, or
 * show a toast or a retry dialog.
 */
package jp.co.obnoto.mangapark.ui.skyflag

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.view.common.LoadingState
import javax.inject.Inject

/**
 * The Skyflag offer wall (top shell, coin shop, viewer, radio): SkyflagViewModel builds the wall's
 * address and this screen shows it in a WebView; the wall's own links open the browser or close it.
 */
class SkyflagActivity : DaggerAppCompatActivity() {

    companion object SkyflagIntentFactory {
        /**
         * Returns the companion object itself, so callers can hold it as an intent factory.
         */
        val intentFactory get() = SkyflagIntentFactory

        fun createIntent(context: Context) = Intent(context, SkyflagActivity::class.java)
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Lazy, so the view model is built only after injection has set the factory;
     * DaggerAppCompatActivity injects during its onCreate.
     */
    private val viewModel by lazy { ViewModelProvider(this, viewModelFactory)[SkyflagViewModel::class.java] }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skyflag)
        lifecycle.addObserver(viewModel)

        val progress = findViewById<ProgressBar>(R.id.skyflag_progress)
        val webView = findViewById<WebView>(R.id.skyflag_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the WebView from loading the address itself; the view model
            // decides this for every navigation the page starts.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest) =
                viewModel.handleUrl(view, request.url)

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = viewModel.showLoading()

            override fun onPageFinished(view: WebView?, url: String?) = viewModel.hideLoading()

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
                viewModel.onMainFrameError(request)
        }

        viewModel.loadingState.observe(this) {
            progress.visibility = if (it == LoadingState.IdleState) View.VISIBLE else View.GONE
        }
        // In the failure dialog, retry runs the error's retry action when there is one, and close
        // finishes the screen. An event that was already handled yields null and does nothing.
        viewModel.events.observe(this) { event ->
            when (val content = event.getContentIfNotHandled()) {
                is SpecialEventContent.OpenUrl -> webView.loadUrl(content.url)
                is SpecialEventContent.OpenBrowser -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.url)))
                SpecialEventContent.Close -> finish()
                is SpecialEventContent.ErrorMessage -> Toast.makeText(this, content.messageId, Toast.LENGTH_SHORT).show()
                is SpecialEventContent.Failure -> AlertDialog.Builder(this)
                    .setTitle(content.error.title)
                    .setMessage(content.error.message)
                    .setPositiveButton(R.string.retry) { _, _ -> content.error.retryAction?.invoke() }
                    .setNegativeButton(R.string.close) { _, _ -> finish() }
                    .show()
                null -> Unit
            }
        }
    }
}
