/*
 * Screen that lists the user's magazine subscriptions. It gets its presenter through Dagger and
 * registers it as a lifecycle observer. The presenter then drives the screen through the
 * SubscriptionListView callbacks: state updates, loading, errors, and navigation to the viewer,
 * web pages or external settings. Each state is handed to SubscriptionListController, which
 * rebuilds the list. API errors appear in a ParkDialog, and that dialog's callbacks either retry
 * the attached request or close the screen.
 */
package jp.co.obnoto.mangapark.view.subscription.list

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.SubscriptionListBinding
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.subscription.list.SubscriptionState
import jp.co.obnoto.mangapark.util.extension.bindContentView
import jp.co.obnoto.mangapark.util.extension.hide
import jp.co.obnoto.mangapark.util.extension.show
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.common.ParkDialog
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

class SubscriptionListActivity : BaseActivity(),
                                 SubscriptionListView,
                                 ParkDialog.ParkDialogListener {

    @Inject
    lateinit var presenter: SubscriptionListActions

    private val binding: SubscriptionListBinding by bindContentView(R.layout.activity_subscription_list)
    /**
     * Lazy, because presenter only holds a value after injection in onCreate; touching this before
     * then would fail.
     */
    private val controller: SubscriptionListController by lazy { SubscriptionListController(presenter) }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, SubscriptionListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens before super.onCreate and before the presenter is used as an observer,
        // since presenter is lateinit until this call.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // From here on the presenter receives this activity's lifecycle events.
        lifecycle.addObserver(presenter)

        with(binding) {
            toolbar.setNavigationOnClickListener { finish() }
            recyclerView.setController(controller)
        }
    }

    /**
     * Every state pushed by the presenter rebuilds the list. If that state is on hold, the on-hold
     * dialog opens each time, so two on-hold states in a row give two dialogs.
     */
    override fun showSubscriptionState(state: SubscriptionState) {
        controller.setData(state)
        if (state.isOnHold) {
            showOnHoldDialog()
        }
    }

    /**
     * The failed request goes into the dialog, so it can be handed back through onParkRequest for
     * a retry.
     */
    override fun showError(error: ApiError, request: ParkRequest) {
        ParkDialog.ParkDialogBuilder().apply {
            setRequest(request)
            setMessage(error.message)
            setCode(error.code)
            setPositiveLabel(getString(R.string.retry))
            setNegativeLabel(getString(R.string.close))
        }.build().show(supportFragmentManager, "ParkDialog")
    }

    /**
     * A null request makes this a no-op. Otherwise the same request goes back to the presenter.
     */
    override fun onParkRequest(
            request: ParkRequest?,
            params: Bundle?
    ) {
        request?.let { presenter.retry(it) }
    }

    override fun setLoading(show: Boolean) {
        if (show) {
            binding.progressbar.show()
        } else {
            binding.progressbar.hide()
        }
    }

    override fun showMessage(
            messageRes: Int
    ) {
        showMessage(getString(messageRes))
    }

    /**
     * Closes the screen for any result, whatever request or params come with it.
     */
    override fun onParkDialogResult(
            request: ParkRequest?,
            params: Bundle?
    ) {
        finish()
    }

    override fun openEpisode(
            id: Int,
            isReadType: Boolean,
            isAutoReadable: Boolean,
            titleGenre: TitleGenre
    ) {
        // The episode opens in the manga viewer, built from the ids and flags the presenter
        // supplies.
        val viewerRequest = MangaViewerRequest.create(
                id,
                isReadType,
                isAutoReadable,
                false,
                titleGenre)
        startActivity(MangaViewerActivity.createIntent(this, viewerRequest))
    }

    /**
     * The terms, privacy policy and how-to pages all open in the in-app web view; only the title
     * string differs.
     */
    override fun openTerms(url: String) {
        val title = getString(R.string.login_top_agreement_link)
        startActivity(CustomWebViewActivity.createIntent(
                this,
                title = title,
                url = url)
        )
    }

    override fun openPrivacyPolicy(url: String) {
        val title = getString(R.string.privacy_policy)
        startActivity(CustomWebViewActivity.createIntent(
                this,
                title = title,
                url = url)
        )
    }

    override fun openHowToSubscription(url: String) {
        val title = getString(R.string.how_to_subscription)
        startActivity(CustomWebViewActivity.createIntent(
                this,
                title = title,
                url = url)
        )
    }

    /**
     * Unlike the other links, this one goes to whichever app handles ACTION_VIEW for the URL,
     * outside the in-app web view.
     */
    override fun openSubscriptionSettings(url: String) {
        val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
        )
        startActivity(intent)
    }

    /**
     * The positive button asks the presenter to update the payment method. Cancel just dismisses
     * the dialog.
     */
    private fun showOnHoldDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.subscription_on_hold_dialog_subject)
                .setMessage(R.string.subscription_on_hold_dialog_description)
                .setPositiveButton(R.string.update_payment_method, DialogInterface.OnClickListener { _, _ ->
                    presenter.updatePaymentMethod()
                })
                .setNegativeButton(R.string.cancel, NoOpClickListener)
                .show()
    }

    /**
     * One shared stateless listener, used wherever a button only needs to dismiss.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // no op
        }
    }
}
