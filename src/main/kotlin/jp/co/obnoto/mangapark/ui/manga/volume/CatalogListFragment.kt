/*
 * Provides the shared base for the catalog screens. Each subclass inflates the same list layout,
 * gets its ViewModel through the injected factory, and hands an Epoxy controller's adapter to the
 * list. Subclasses call provideViewModel and showList from onViewCreated, which runs after
 * injection and view creation. The two Context extensions build dialogs that several pages share:
 * the coin-shortage prompt that leads to the billing screen, and the API-error dialog with an
 * optional retry.
 */
package jp.co.obnoto.mangapark.ui.manga.volume

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import dagger.android.support.DaggerFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import javax.inject.Inject
import jp.co.obnoto.mangapark.view.billing.BillingActivity

/** A catalog screen's content: one list of an Epoxy controller's rows over a ViewModel from the app's map. */
abstract class CatalogListFragment : DaggerFragment() {
    /**
     * DaggerFragment injects this in onAttach, so provideViewModel must not run before the
     * fragment is attached.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * The instance is scoped to this fragment, so the same one comes back across configuration
     * changes while the fragment lives.
     */
    protected fun <T : ViewModel> provideViewModel(type: Class<T>): T = ViewModelProvider(this, viewModelFactory)[type]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_catalog_list, container, false)

    protected fun View.showList(controller: EpoxyController) {
        findViewById<RecyclerView>(R.id.catalog_list).apply {
            // The list is vertical, and the rows come from the controller's adapter. Calling
            // setData on the controller rebuilds them.
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
    }
}

/** Too few coins to buy: offers the coin shop (title, volume, issue and novel pages alike). */
fun Context.showCoinShortage() {
    // Cancel passes a null listener, so it only dismisses the dialog.
    AlertDialog.Builder(this)
        .setTitle(R.string.catalog_coin_shortage_title)
        .setMessage(R.string.catalog_coin_shortage_message)
        .setPositiveButton(R.string.catalog_coin_shop) { _, _ -> startActivity(BillingActivity.createIntent(this)) }
        .setNegativeButton(R.string.catalog_cancel, null)
        .show()
}

/** An API error with OK (then [onOk]) and, when the error carries one, its retry (title and novel pages alike). */
fun Context.showApiError(error: ApiError, onOk: () -> Unit = {}) {
    AlertDialog.Builder(this)
        .setTitle(error.title)
        .setMessage(error.message)
        .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
        .apply { error.retryAction?.let { retry -> setNeutralButton(R.string.title_detail_retry) { _, _ -> retry() } } }
        .show()
}
