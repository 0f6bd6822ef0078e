/*
 * Shows the volume ranking as a Compose screen and turns its view model's commands into Activity
 * launches. Unlike the store lists, it extends DaggerFragment directly and builds
 * StoreRankingListViewModel, scoped to this fragment, from the injected factory on first access.
 * The ComposeView draws StoreRankingListScreen. onViewCreated maps each command once to the
 * viewer, volume detail, title detail, keyword search or finishing the Activity.
 */
package jp.co.obnoto.mangapark.ui.store.list.ranking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerFragment
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.store.list.ranking.compose.StoreRankingListScreen
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import javax.inject.Inject

/** The volume ranking: StoreRankingListScreen over StoreRankingListViewModel, its commands as navigation. */
class RankingListFragment : DaggerFragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Lazy, so the factory that DaggerFragment injects in onAttach is set before first use.
     * Reading viewModel earlier throws on the uninitialised lateinit.
     */
    val viewModel: StoreRankingListViewModel by lazy { ViewModelProvider(this, viewModelFactory)[StoreRankingListViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { StoreRankingListScreen(model = viewModel) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // LastPageReached, and anything already handled, falls into the else branch and does
        // nothing here.
        viewModel.commands.observe(viewLifecycleOwner) { command ->
            when (val c = command.getContentIfNotHandled()) {
                is StoreRankingListEvent.Viewer ->
                    startActivity(MangaViewerActivity.createIntent(requireContext(), c.request.toMangaViewerRequest()))
                // Buying happens on the volume's page.
                is StoreRankingListEvent.Purchase -> startActivity(VolumeDetailActivity.createIntent(requireContext(), c.volume.id))
                is StoreRankingListEvent.OpenComic ->
                    startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), c.titleId, TitleGenre.COMIC))
                StoreRankingListEvent.Search ->
                    startActivity(NewSearchResultActivity.createIntent(requireContext(), LegacySearchMode.KEYWORD, ""))
                StoreRankingListEvent.NavigateUp -> requireActivity().finish()
                else -> Unit
            }
        }
    }

    companion object {
        /**
         * The title is stored under the plain key "title"; this fragment reads no arguments
         * itself.
         */
        fun newInstance(title: String) = RankingListFragment().apply { arguments = bundleOf("title" to title) }
    }
}
