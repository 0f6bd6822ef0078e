/*
 * Shows the coin log list from its view model and shows each error as a toast.
 */
package jp.co.obnoto.mangapark.ui.coinlog

import android.os.Bundle
import android.view.View
import android.widget.Toast
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

/** The coin log: CoinLogViewModel's movements through CoinLogController, its errors as a message. */
class CoinLogFragment : CatalogListFragment() {
    /**
     * Lazy, so the view model is first fetched in onViewCreated rather than when the fragment is
     * built.
     */
    private val viewModel by lazy { provideViewModel(CoinLogViewModel::class.java) }
    private val controller = CoinLogController()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on each view creation; the lifecycle registry ignores the same observer added a
        // second time.
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        viewModel.coinLogList.observe(viewLifecycleOwner) { controller.setData(it) }
        // A null error shows nothing.
        viewModel.errors.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        fun newInstance() = CoinLogFragment()
    }
}
