/*
 * The base class for the top shell's tab pages. It inflates one layout holding a list, a
 * swipe-refresh wrapper and an error panel, and gives subclasses helpers to fill and drive them. A
 * subclass builds its view model through tabViewModel, calls showList from onViewCreated, and then
 * feeds loading state and errors to showLoading, showApiError or showError. topDelegate reaches
 * the Activity-scoped TopHostDelegate, so it needs the fragment to be attached.
 */
package jp.co.obnoto.mangapark.ui.top

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.epoxy.EpoxyController
import dagger.android.support.DaggerFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState

/**
 * A tab page of the top shell (gravure, seiyu radio, zenwa, lab): its view model's rows through an
 * Epoxy controller, pull to refresh, and an error with a retry button in place of the list. The
 * view models send their navigation to the shell through [topDelegate].
 */
abstract class TabPageFragment : DaggerFragment() {
    /**
     * Looked up through the Activity's ViewModelProvider on every read; requireActivity throws if
     * the fragment is detached.
     */
    protected val topDelegate: TopViewModelDelegate get() = TopHostDelegate.of(requireActivity())

    /** The page's view model, made once by [create] and kept across configuration changes. */
    protected inline fun <reified T : ViewModel> tabViewModel(noinline create: () -> T): Lazy<T> =
        lazy { ViewModelProvider(this, viewModelFactory { initializer { create() } })[T::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tab_page, container, false)

    /** Shows [controller]'s rows; a pull calls [onRefresh], the error's button [onRetry]. */
    protected fun View.showList(controller: EpoxyController, onRefresh: () -> Unit, onRetry: () -> Unit) {
        // A vertical list on the controller's adapter; rows appear once the controller has data to
        // build from.
        findViewById<RecyclerView>(R.id.tab_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.tab_refresh).setOnRefreshListener(onRefresh)
        // Retry hides the error panel first, so the list shows again while onRetry loads.
        findViewById<View>(R.id.tab_retry).setOnClickListener {
            showError(null)
            onRetry()
        }
    }

    protected fun showLoading(state: LoadingState?) {
        // The spinner is on for either loading or refreshing; a null state turns it off.
        view?.findViewById<SwipeRefreshLayout>(R.id.tab_refresh)?.isRefreshing = state?.isLoading == true || state?.isRefreshing == true
    }

    /**
     * A null error hides the panel. An error without a message falls back to the api_error_message
     * string.
     */
    protected fun showApiError(error: ApiError?) = showError(error?.let { it.message ?: getString(R.string.api_error_message) })

    /** The message with the retry button over the list, or the list again when [message] is null. */
    protected fun showError(message: String?) {
        // Does nothing before the view exists or after it is destroyed.
        val view = view ?: return
        view.findViewById<View>(R.id.tab_error).visibility = if (message == null) View.GONE else View.VISIBLE
        // A null message also blanks the text.
        view.findViewById<TextView>(R.id.tab_error_message).text = message
    }
}
