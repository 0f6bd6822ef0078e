/*
 * Shows the comic volumes of one title. The fragment attaches VolumeListController to the shared
 * list and observes three streams of VolumeListViewModel: the volume index, errors and one-shot
 * events. It turns the events into a reload or an activity, either the volume page or the viewer.
 * The title id comes from the arguments set by newInstance and goes to the view model last, after
 * every observer is in place.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.list

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/** A title's comic volumes: VolumeListViewModel's list through VolumeListController, its events as navigation. */
class VolumeListFragment : CatalogListFragment() {
    val viewModel: VolumeListViewModel by lazy { provideViewModel(VolumeListViewModel::class.java) }
    private val controller by lazy { VolumeListController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        // Each index response rebuilds the rows.
        viewModel.volumeIndexResponseLive.observe(viewLifecycleOwner) { controller.setData(it) }
        viewModel.errorLive.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
        }
        // The `when` works on the unwrapped content. A null from getContentIfNotHandled matches
        // only else, so an event that was already handled does nothing.
        viewModel.eventsLive.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                VolumeListEvent.Retry -> viewModel.reloadVolumes(true)
                is VolumeListEvent.OpenVolumeDetail ->
                    startActivity(VolumeDetailActivity.createIntent(requireContext(), e.volumeId))
                // Buying happens on the volume's page.
                is VolumeListEvent.OpenChapterPurchase ->
                    startActivity(VolumeDetailActivity.createIntent(requireContext(), e.initialChapter.id))
                is VolumeListEvent.OpenViewer -> startActivity(MangaViewerActivity.createIntent(requireContext(), e.uri))
                else -> Unit
            }
        }
        // A missing argument reads as 0.
        viewModel.setSelectedVolume(requireArguments().getInt(KEY_TITLE_ID))
    }

    companion object {
        private const val KEY_TITLE_ID = "titleId"

        /**
         * The id is stored under KEY_TITLE_ID, the key that onViewCreated reads back.
         */
        fun newInstance(titleId: Int) = VolumeListFragment().apply { arguments = bundleOf(KEY_TITLE_ID to titleId) }
    }
}
