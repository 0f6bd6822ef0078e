/*
 * Base class for search-result and bookshelf pages. A subclass supplies a presenter, which is
 * registered as a lifecycle observer in onCreate. Subclasses use the helpers here to toggle the
 * progress and empty views and to show an error dialog with a retry.
 */
package jp.co.obnoto.mangapark.view.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import dagger.android.support.AndroidSupportInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError

/**
 * A page of a search result or of the bookshelf: injected when attached, its presenter observing
 * the page's lifecycle, a list over an empty-state text and a progress indicator.
 */
abstract class ListPageFragment : Fragment() {
    protected abstract val presenter: LifecycleObserver

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach and therefore before onCreate. That is where
        // subclasses' lazy presenters, built from injected fields, are first read.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(presenter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search_result_page, container, false)

    protected fun setProgressShown(shown: Boolean) {
        // Does nothing while the fragment has no view.
        view?.findViewById<View>(R.id.search_result_progress)?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    protected fun setEmptyShown(shown: Boolean) {
        view?.findViewById<View>(R.id.search_result_empty)?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    /** The error with a retry button that runs [retry] and a close button. */
    protected fun showErrorDialog(error: ApiError, retry: () -> Unit) {
        // requireContext throws if the fragment is no longer attached. The close button has no
        // listener, so it only dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(error.title)
            .setMessage(error.message)
            .setPositiveButton(R.string.retry) { _, _ -> retry() }
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
