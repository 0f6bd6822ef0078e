/*
 * Shows the billing screen: an Epoxy list of purchasable items, a toolbar and a coin-log link. The
 * injected presenter observes the activity's lifecycle and calls back through the BillingView
 * methods to fill the list, toggle progress, open other screens and report errors. Error dialogs
 * carry the failed request, so the retry button hands it back to the presenter.
 */
package jp.co.obnoto.mangapark.view.billing

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.airbnb.epoxy.EpoxyRecyclerView
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.ui.coinlog.CoinLogActivity
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.common.ParkDialog
import timber.log.Timber

class BillingActivity : BaseActivity(), BillingView, ParkDialog.ParkDialogListener {

    companion object IntentFactory {
        /**
         * Builds the intent that opens this screen. It carries no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, BillingActivity::class.java)
        }
    }

    @Inject
    lateinit var presenter: BillingContract

    private lateinit var controller: BillingController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come first: presenter is lateinit, so registering it as an observer
        // before injection would throw.
        AndroidInjection.inject(this)
        lifecycle.addObserver(presenter)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_billing)

        setupToolbar()
        setupPointLogText()

        // Created after injection because the controller keeps the presenter to forward clicks.
        controller = BillingController(presenter)
        val recycler = findViewById<EpoxyRecyclerView>(R.id.recycler_view)
        recycler.setController(controller)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.billing_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.title_billing)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setTitleTextColor(Color.WHITE)
        // The navigation arrow only finishes the activity.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupPointLogText() {
        val textView = findViewById<TextView>(R.id.billing_point_log_text)
        textView.setOnClickListener {
            openCoinLog()
        }
    }

    //region コインログ
    private fun openCoinLog() {
        startActivity(CoinLogActivity.createIntent(this))
    }
    //endregion コインログ

    //region 購入
    override fun openSkyflag() {
        startActivity(SkyflagActivity.createIntent(this))
    }

    override fun setItems(items: List<BillingItem>) {
        // Skips the update when isViewActive() is false. Otherwise setData makes the controller
        // rebuild its rows.
        if (isViewActive()) {
            controller.setData(items)
        }
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) showProgress() else if (!isLoading) hideProgress()
    }
    //endregion 購入

    //region エラー
    override fun showErrorDialog(error: ApiError, request: ParkRequest) {
        val manager = supportFragmentManager
        ParkDialog.ParkDialogBuilder().apply {
            // The request is stored in the dialog and comes back in onPositiveClick for a retry.
            setRequest(request)
            setMessage(error.message)
            setTitle(error.title)
            setPositiveButton(getString(R.string.retry))
            setNegativeButton(getString(R.string.close))
        }.build().show(manager, "ParkDialog")
    }

    override fun showErrorResId(messageId: Int) {
        showMessage(getString(messageId))
    }

    override fun showErrorMessage(message: String) {
        showMessage(message)
    }

    override fun onPositiveClick(request: ParkRequest?, extras: Bundle?) {
        // A null request leaves nothing to retry, so the click is ignored.
        request?.let {
            presenter.retry(it)
        }
    }

    override fun onNegativeClick(request: ParkRequest?, extras: Bundle?) {
        // Closing only logs, and the failed request is dropped.
        Timber.d("onNegativeClick")
    }

    //endregion エラー

    //region web
    override fun openUrl(url: String) {
        startActivity(CustomWebViewActivity.createIntent(
            this,
            url = url
        ))
    }
    //endregion web
}
