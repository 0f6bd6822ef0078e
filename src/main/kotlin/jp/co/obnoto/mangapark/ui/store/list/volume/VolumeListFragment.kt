/*
 * Lists the newest comic volumes with StoreVolumeListViewModel and an Epoxy controller. The volume
 * index fills the rows and the empty view, the refresh state drives the spinner, and the error
 * message drives the error. Navigation events scroll back to the top, start the viewer, or open a
 * volume's detail page. Both the menu event and the detail event open that page, using the id each
 * one carries.
 */
package jp.co.obnoto.mangapark.ui.store.list.volume

import android.os.Bundle
import android.view.View
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.store.list.StoreListFragment
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/** The newest comic volumes (UPDATED): a volume opens its page or the viewer. */
class VolumeListFragment : StoreListFragment() {
    val viewModel: StoreVolumeListViewModel by lazy { provideViewModel(StoreVolumeListViewModel::class.java) }
    private val controller by lazy { StoreVolumeListController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        // A pull passes true to refresh, while the first load on a fresh start uses refresh's
        // default argument.
        view.setUp(controller, onRefresh = { viewModel.refresh(true) })
        viewModel.volumeIndexLiveData.observe(viewLifecycleOwner) {
            controller.setData(it)
            showEmpty(it.chapters.isEmpty())
        }
        viewModel.refreshStateLiveData.observe(viewLifecycleOwner) { showLoading(it) }
        viewModel.errorMessageLiveData.observe(viewLifecycleOwner) { showError(it) }
        viewModel.navigationEventLiveData.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                VolumeListNavigation.ScrollToTop -> list.scrollToPosition(0)
                is VolumeListNavigation.ReadVolume -> startActivity(MangaViewerActivity.createIntent(requireContext(), e.request))
                // The volume's page holds its menu (buy, trial, read).
                is VolumeListNavigation.OpenVolumeMenu -> startActivity(VolumeDetailActivity.createIntent(requireContext(), e.volumeId))
                is VolumeListNavigation.OpenVolumeDetail -> startActivity(VolumeDetailActivity.createIntent(requireContext(), e.volume.id))
                else -> Unit
            }
        }
        if (savedInstanceState == null) viewModel.refresh()
    }

    companion object {
        fun newInstance() = VolumeListFragment()
    }
}
