/*
 * Runs the legacy search top screen: a keyword box with saved search history, fixed category
 * buttons and a genre list fetched through the presenter. onCreate injects the presenter, wires
 * the key listener and history list, then calls presenter.load, and the presenter answers through
 * setLoading, showHistory, showGenres or showError. The toolbar and category buttons are set up
 * only once genres arrive. Tapping a genre or a category, or submitting a keyword, starts a result
 * activity with a matching request. Error dialogs raised by ApiErrorHandler report back through
 * the CommonDialogListener methods, where retry reloads and close finishes the screen.
 */
package jp.co.obnoto.mangapark.view.search.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.AndroidInjection
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.SearchTopLegacyBinding
import jp.co.obnoto.mangapark.data.model.CoinMapper
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.ui.top.search.SearchHistoryController
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.ApiErrorHandler.CancelListener
import jp.co.obnoto.mangapark.util.ApiErrorHandler.DialogCallback
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import jp.co.obnoto.mangapark.util.extension.ToolbarHelper
import jp.co.obnoto.mangapark.util.extension.bind
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog.CommonDialogListener
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
import proto.model.search.GenreListResponse
import proto.model.title.TitleCategory
import timber.log.Timber

class LegacySearchTopActivity : BaseActivity(), SearchTopView, CommonDialogListener {

    companion object Launcher {
        /**
         * Takes no extras, so callers pass nothing but a context.
         */
        fun createIntent(context: Context) = Intent(context, LegacySearchTopActivity::class.java)
    }

    @Inject
    lateinit var presenter: TopPresenter

    private val binding by bind<SearchTopLegacyBinding>(R.layout.activity_search_top_legacy)

    /**
     * Built lazily because it needs presenter, which is a lateinit field set only by
     * AndroidInjection in onCreate; building it at field initialisation would read presenter
     * before injection and throw.
     */
    private val historyController by lazy { SearchHistoryController(presenter) }

    override fun close() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before anything else so presenter, and the controller built from it, are
        // set before the steps below use them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setupKeyListener()
        binding.historyList.layoutManager = LinearLayoutManager(this)
        binding.historyList.adapter = historyController.adapter
        // Shows the stored history at once and starts the asynchronous genre fetch, which later
        // calls showGenres or showError.
        presenter.load()
    }

    override fun onStop() {
        // The presenter is stopped before super so pending subscriptions are cleared and progress
        // is hidden, and no callback reaches the view while it is stopped.
        presenter.onStop()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // A stop drops the genre load still running; with no genres shown it starts again.
        if (binding.list.adapter == null) presenter.load()
    }

    override fun setLoading(flag: Boolean) {
        if (flag) showProgress() else hideProgress()
    }

    override fun showGenres(response: GenreListResponse) {
        response.let {
            // Toolbar and category buttons are wired here rather than in onCreate, so they only
            // respond once a genre response has arrived.
            setupToolbar()
            setupCategoryButtons()
            binding.list.apply {
                isNestedScrollingEnabled = false
                layoutManager = LinearLayoutManager(this@LegacySearchTopActivity, RecyclerView.VERTICAL, false)
                // The tapped row's holder is looked up from its view; its name and code form a
                // Genre request for the result screen.
                adapter = SearchTopAdapter(this@LegacySearchTopActivity, it, View.OnClickListener { view ->
                    val holder = getChildViewHolder(view) as SearchTopAdapter.ViewHolder
                    val genreName = holder.getName()
                    startActivity(LegacySearchResultActivity.factory.createIntent(context, SearchResultRequest.Genre(genreName, holder.getCode())))
                })
            }
            // The warning dialog is built from the coin data in the response's common part, after
            // the list is in place.
            CoinDialogHelper.showWarningDialog(CoinMapper.map(it.common.receive), this)
        }
    }

    override fun showError(e: StatusRuntimeException) {
        // The handler may show a dialog whose outcome comes back through onDialogSucceeded or
        // onDialogCancelled.
        ApiErrorHandler(this, Bundle()).handle(e)
    }

    override fun showHistory(keywords: List<String>) = historyController.setData(keywords)

    override fun startSearch(keyword: String) {
        // An empty keyword starts nothing, though saveSearchKeyword has already been called with
        // it.
        if (keyword.isNotEmpty()) startActivity(NewSearchResultActivity.createIntent(this, LegacySearchMode.KEYWORD, keyword))
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            ToolbarHelper.setup(this, getString(R.string.blank), ContextCompat.getColor(this@LegacySearchTopActivity, R.color.colorPrimary), this@LegacySearchTopActivity)
            // Navigation goes through the presenter, which calls back close() to finish the
            // activity.
            setNavigationOnClickListener { presenter.close() }
        }
    }

    private fun setupCategoryButtons() {
        // Each button opens the result screen with its own request: three carry a title string and
        // a TitleCategory, while Zenwa carries only its title.
        binding.categoryBoysGirls.run {
            setOnClickListener {
                startActivity(LegacySearchResultActivity.factory.createIntent(context, SearchResultRequest.Category(getString(R.string.category_boy), TitleCategory.MALE)))
            }
        }
        binding.categoryGirls.run {
            setOnClickListener {
                startActivity(LegacySearchResultActivity.factory.createIntent(context, SearchResultRequest.Category(getString(R.string.category_girl), TitleCategory.FEMALE)))
            }
        }
        binding.categoryOriginal.run {
            setOnClickListener {
                startActivity(LegacySearchResultActivity.factory.createIntent(context, SearchResultRequest.Category(getString(R.string.category_original), TitleCategory.ORIGINAL)))
            }
        }
        binding.categoryZenwa.run {
            setOnClickListener {
                startActivity(LegacySearchResultActivity.factory.createIntent(context, SearchResultRequest.Zenwa(getString(R.string.zenwa))))
            }
        }
    }

    private fun setupKeyListener() {
        binding.editText.run {
            setOnKeyListener { _, keyCode, event ->
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Only ENTER on key down is consumed; its key up and every other key return false,
                // so the EditText handles them as usual.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            // The keyboard is hidden first; saving then refreshes the history and
                            // calls startSearch with the same text.
                            imm.hideSoftInputFromWindow(binding.editText.windowToken, 0)
                            presenter.saveSearchKeyword(binding.editText.text.toString())
                            return@setOnKeyListener true
                        }
                        else -> return@setOnKeyListener false
                    }
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        // Retry reloads both history and genres; close finishes the screen.
        ApiErrorHandler.dialogCallback(requestCode, resultCode, object : DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                presenter.load()
            }

            override fun onClose() {
                Timber.d("onClose")
                finish()
            }
        })
    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        // A cancelled error dialog only logs and leaves the screen as it is.
        ApiErrorHandler.cancelDialog(requestCode, object : CancelListener {
            override fun onCancel() {
                Timber.d("onCancel")
            }
        })
    }
}
