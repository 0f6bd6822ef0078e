/*
 * Shows the radio search results for one initial character. onCreate reads whichever of two extras
 * the createIntent overloads wrote and asks the injected presenter to search. Results, loading
 * state and errors come back through the SearchResultView overrides. showResult either fills the
 * recycler or shows the empty panel, and tapping a row opens the detail screen. API errors go to
 * ApiErrorHandler, whose dialog outcomes return through the CommonDialogListener methods: retry
 * calls presenter.onRefresh and close finishes the activity.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.search_result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import api.proto.radio.RadioIndex
import api.proto.radio.RadioSearchResponse
import api.proto.radio.SearchByActorNameRequest
import dagger.android.AndroidInjection
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.InitialChar
import jp.co.obnoto.mangapark.data.model.SearchCondition
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.databinding.SeiyuRadioSearchResultBinding
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.ActivityBindings
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.LegacySeiyuRadioDetailActivity
import timber.log.Timber

class LegacySeiyuRadioSearchResultActivity : BaseActivity(), SearchResultView, CommonDialog.CommonDialogListener {

    private val binding by ActivityBindings.binding<SeiyuRadioSearchResultBinding>(this, R.layout.activity_seiyu_radio_search_result)

    @Inject
    lateinit var presenter: SearchResultPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that presenter is set before any later step uses
        // it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // -1 marks the numeric extra as absent. Only the SearchByActorNameRequest.InitialChar
        // overload writes this key.
        val initialCharInt = intent.getIntExtra(INTENTKEY_INITIAL_CHAR, -1)
        if (initialCharInt != -1) {
            // The stored number is turned back into the request enum with forNumber, the reverse
            // of initialChar.number in createIntent.
            presenter.searchByInitial(SearchByActorNameRequest.InitialChar.forNumber(initialCharInt))
        }
        val initialCharString = intent.getStringExtra(INTENTKEY_INITIAL_CHAR_STRING)
        if (initialCharString != null) {
            // The string is what initialChar.toString() wrote, so valueOf can parse it only while
            // toString yields a name valueOf accepts.
            presenter.search(SearchCondition.from(InitialChar.valueOf(initialCharString)))
        }
    }

    /**
     * Each overload uses its own extra key, so onCreate can tell which InitialChar type the caller
     * passed.
     */
    companion object IntentFactory {
        private const val INTENTKEY_INITIAL_CHAR = "InitialChar"
        private const val INTENTKEY_INITIAL_CHAR_STRING = "InitialCharString"

        fun createIntent(context: Context, initialChar: SearchByActorNameRequest.InitialChar): Intent {
            return Intent(context, LegacySeiyuRadioSearchResultActivity::class.java).apply {
                putExtra(INTENTKEY_INITIAL_CHAR, initialChar.number)
            }
        }

        fun createIntent(context: Context, initialChar: InitialChar): Intent {
            return Intent(context, LegacySeiyuRadioSearchResultActivity::class.java).apply {
                putExtra(INTENTKEY_INITIAL_CHAR_STRING, initialChar.toString())
            }
        }
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    override fun showError(e: StatusRuntimeException) {
        val args = Bundle()
        // The args bundle is empty here, unlike the registration screen, because retry on this
        // screen has only one action, presenter.onRefresh.
        val handler = ApiErrorHandler(this, args)
        handler.handle(e)
    }

    private fun setupToolbar() {
        val toolbar = binding.toolbar
        toolbar.title = "検索結果"
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun showResult(response: RadioSearchResponse) {
        // The toolbar is set up only when a result arrives, not in onCreate.
        setupToolbar()
        // A count of 0 shows the empty panel. Any other count hides that panel and fills the list.
        if (response.radiosCount == 0) {
            showEmptyState()
        } else {
            showRadioList(response)
        }
    }

    private fun showRadioList(response: RadioSearchResponse) {
        val recycler = binding.recycler
        recycler.visibility = View.VISIBLE
        binding.emptyRelative.visibility = View.GONE
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // This is the orientation of a fresh LinearLayoutManager, vertical by default, and it sets
        // the divider direction.
        val drawableId = LinearLayoutManager(this).orientation
        val divider = DividerItemDecoration(this, drawableId)
        recycler.addItemDecoration(divider)
        val radios = response.radiosList
        val adapter = RadioListAdapter(
            this,
            radios,
            object: RadioListAdapter.RadioClickListener {
                // Each tap opens the detail screen with the tapped entry's radioId and its genre
                // mapped through TitleGenre.fromGenre.
                override fun onRadioClick(view: View, radioIndex: RadioIndex) {
                    val intent = LegacySeiyuRadioDetailActivity.createIntent(
                        this@LegacySeiyuRadioSearchResultActivity,
                        radioIndex.radioId,
                        TitleGenre.fromGenre(radioIndex.genre)
                    )
                    startActivity(intent)
                }
            }
        )
        recycler.adapter = adapter
    }

    private fun showEmptyState() {
        binding.recycler.visibility = View.GONE
        binding.emptyRelative.visibility = View.VISIBLE
    }

    override fun onDialogSucceeded(dialogId: Int, which: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        // ApiErrorHandler decides from dialogId and which button was pressed whether to call
        // onRetry or onClose.
        ApiErrorHandler.onDialogSucceeded(dialogId, which, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                presenter.onRefresh()
            }

            override fun onClose() {
                Timber.d("onClose")
                finish()
            }
        })
    }

    override fun onDialogCancelled(dialogId: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        // Cancelling the error dialog only logs, so the screen stays as it is.
        ApiErrorHandler.onDialogCancelled(dialogId, CancelDialogListener)
    }

    private object CancelDialogListener : ApiErrorHandler.CancelListener {
        override fun onCancel() {
            Timber.d("onCancel")
        }
    }
}
