/*
 * Shows one ranking in a list and opens a tapped title's detail page. The view model's chosen
 * target feeds the controller's rows. Its one-shot destinations start the detail activity with the
 * destination's id and genre. The target itself comes from the fragment's arguments.
 */
package jp.co.obnoto.mangapark.ui.ranking

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.data.model.SearchCategory

/** One ranking: RankingPageViewModel's titles through RankingController; a tapped title opens its detail. */
class RankingPageFragment : CatalogListFragment() {
    val viewModel: RankingPageViewModel by lazy { provideViewModel(RankingPageViewModel::class.java) }
    private val controller by lazy { RankingController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        viewModel.selectedTarget.observe(viewLifecycleOwner) { controller.setData(it) }
        viewModel.titleIndexLiveDataList.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { destination ->
                startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), destination.index, destination.genre))
            }
        }
        // The view model can outlive a recreated view, so the target from the arguments is set
        // only while no target has been chosen yet.
        if (viewModel.selectedTarget.value == null) viewModel.setTarget(requireArguments().getSerializable(KEY_TARGET) as SearchCategory)
    }

    companion object {
        private const val KEY_TARGET = "target"

        fun newInstance(target: SearchCategory) = RankingPageFragment().apply { arguments = bundleOf(KEY_TARGET to target) }
    }
}
