package jp.co.obnoto.mangapark.ui.store.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.epoxy.EpoxyController
import dagger.android.support.DaggerFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.common.LoadingState
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import javax.inject.Inject

/**
 * A store list's page: its controller's rows under pull-to-refresh, and in their place a failed
 * load's message with retry, or a note that the list is empty. The activity's title is the list's.
 */
abstract class StoreListFragment : DaggerFragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    protected fun <T : ViewModel> provideViewModel(type: Class<T>): T = ViewModelProvider(this, viewModelFactory)[type]

    protected val list: RecyclerView get() = requireView().findViewById(R.id.store_list)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_store_list, container, false)

    /** Shows [controller]'s rows; a pull calls [onRefresh], the retry button [onRetry]. */
    protected fun View.setUp(controller: EpoxyController, onRefresh: () -> Unit, onRetry: () -> Unit = onRefresh) {
        arguments?.getString(KEY_TITLE)?.let { requireActivity().title = it }
        findViewById<RecyclerView>(R.id.store_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.store_list_refresh).setOnRefreshListener(onRefresh)
        findViewById<View>(R.id.store_list_retry).setOnClickListener { onRetry() }
    }

    protected fun showLoading(state: LoadingState?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.store_list_refresh).isRefreshing = state?.isLoading == true
    }

    /** A failed load's message with retry; null hides it. */
    protected fun showError(error: ApiError?) = showMessage(error?.message ?: error?.let { getString(R.string.error_dialog_title) }, retry = true)

    protected fun showEmpty(isEmpty: Boolean) = showMessage(if (isEmpty) getString(R.string.store_list_empty) else null, retry = false)

    private fun showMessage(message: String?, retry: Boolean) {
        val view = requireView()
        view.findViewById<View>(R.id.store_list_message_box).visibility = if (message == null) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.store_list_message).text = message
        view.findViewById<View>(R.id.store_list_retry).visibility = if (retry) View.VISIBLE else View.GONE
    }

    /** Title detail for a title of [titles] (its genre picks the page), MANGA's page for any other. */
    protected fun openTitle(titleId: Int, titles: List<TitleIndex>?) {
        val genre = titles?.firstOrNull { it.id == titleId }?.genre ?: TitleGenre.MANGA
        startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, genre))
    }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_ID = "id"
    }
}
