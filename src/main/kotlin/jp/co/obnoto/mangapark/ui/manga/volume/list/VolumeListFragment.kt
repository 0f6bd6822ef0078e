package jp.co.obnoto.mangapark.ui.manga.volume.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.support.DaggerFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import javax.inject.Inject

/** A title's comic volumes: VolumeListViewModel's list through VolumeListController, its events as navigation. */
class VolumeListFragment : DaggerFragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    val viewModel: VolumeListViewModel by lazy { ViewModelProvider(this, viewModelFactory)[VolumeListViewModel::class.java] }
    private val controller by lazy { VolumeListController(viewModel) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_catalog_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.findViewById<RecyclerView>(R.id.catalog_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        viewModel.volumeIndexResponseLive.observe(viewLifecycleOwner) { controller.setData(it) }
        viewModel.errorLive.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
        }
        viewModel.eventsLive.observe(viewLifecycleOwner) { event ->
            when (val e = event.getContentIfNotHandled()) {
                VolumeListEvent.Retry -> viewModel.reloadVolumes(true)
                is VolumeListEvent.OpenVolumeDetail ->
                    startActivity(VolumeDetailActivity.createIntent(requireContext(), e.volumeId))
                // Buying happens on the volume's page.
                is VolumeListEvent.OpenChapterPurchase ->
                    startActivity(VolumeDetailActivity.createIntent(requireContext(), e.initialChapter.id))
                else -> Unit
            }
        }
        viewModel.setSelectedVolume(requireArguments().getInt(KEY_TITLE_ID))
    }

    companion object {
        private const val KEY_TITLE_ID = "titleId"

        fun newInstance(titleId: Int) = VolumeListFragment().apply { arguments = bundleOf(KEY_TITLE_ID to titleId) }
    }
}
