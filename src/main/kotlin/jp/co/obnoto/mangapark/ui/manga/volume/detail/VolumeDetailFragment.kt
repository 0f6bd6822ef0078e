/*
 * Shows one comic volume's page. The fragment observes three LiveData streams of
 * VolumeDetailViewModel: the page state, which VolumeDetailController renders; notices, shown as
 * toasts; and one-shot actions, which handle dispatches. The volume id and two flags arrive as
 * arguments built by create, and they reach the view model only after the observers are attached.
 * Buying takes two steps: a ShowBuyOptions action opens a confirmation whose Buy button calls
 * viewModel.purchase, and a later ShowCoinShortage action shows the shared coin-shop prompt.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.showCoinShortage
import jp.co.obnoto.mangapark.ui.store.list.StoreListActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/**
 * A comic volume's page: VolumeDetailViewModel's state through VolumeDetailController; buying asks
 * for confirmation, and a refusal for too few coins offers the coin shop; reading opens the viewer;
 * the title's row opens its detail, the same-author row's header the author's other titles.
 */
class VolumeDetailFragment : CatalogListFragment() {
    /**
     * The property is lazy, so the factory injected in onAttach is present at first use.
     */
    val viewModel: VolumeDetailViewModel by lazy { provideViewModel(VolumeDetailViewModel::class.java) }
    private val controller by lazy { VolumeDetailController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model observes the fragment's lifecycle, not the view's.
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        // Each new state rebuilds the list through setData.
        viewModel.response.observe(viewLifecycleOwner) { controller.setData(it) }
        // A null notice is ignored, so posting null shows nothing.
        viewModel.notices.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show() }
        }
        // getContentIfNotHandled yields either the wrapped action or null, and only a non-null
        // action reaches handle.
        viewModel.events.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::handle) }
        val args = requireArguments()
        // This call comes after the observers are attached, so they receive whatever the view
        // model posts in response. A missing argument reads as 0 or false.
        viewModel.setPendingOpen(args.getInt(KEY_VOLUME_ID), args.getBoolean(KEY_IS_RECOVERY), args.getBoolean(KEY_IS_CHAPTER_PURCHASED))
    }

    /**
     * ShowBuyOptions and ShowMessage read the latest state from viewModel.response, so they do
     * nothing if no state has arrived yet. ShareVolume sends the title and URL joined by one
     * space; a title "Vol 3" and url "u" become "Vol 3 u", and the title also heads the chooser.
     */
    private fun handle(action: VolumeDetailAction) {
        when (action) {
            // This finishes the hosting activity, not just this fragment.
            VolumeDetailAction.NavigateBack -> requireActivity().finish()
            is VolumeDetailAction.ShareVolume -> startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${action.title} ${action.url}"),
                    action.title
                )
            )
            is VolumeDetailAction.ShowBuyOptions -> viewModel.response.value?.let { state ->
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.catalog_buy_confirm_title)
                    .setMessage(getString(R.string.catalog_buy_confirm_message, state.title, state.price))
                    .setPositiveButton(R.string.catalog_volume_buy) { _, _ -> viewModel.purchase(action.volumeId) }
                    .setNegativeButton(R.string.catalog_cancel, null)
                    .show()
            }
            is VolumeDetailAction.ShowCoinShortage -> requireContext().showCoinShortage()
            is VolumeDetailAction.OpenSample -> viewModel.openChapter(action.volumeId)
            is VolumeDetailAction.OpenViewer -> startActivity(MangaViewerActivity.createIntent(requireContext(), action.request))
            is VolumeDetailAction.OpenTitleDetail ->
                startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), action.titleId, TitleGenre.COMIC))
            is VolumeDetailAction.OpenSameAuthorTitles ->
                startActivity(StoreListActivity.createIntent(requireContext(), StoreTag.SAME_AUTHOR_TITLES, titleId = action.titleId))
            // ShowMessage carries no text of its own; the text is the message field of the current
            // state.
            VolumeDetailAction.ShowMessage -> viewModel.response.value?.let {
                AlertDialog.Builder(requireContext()).setMessage(it.message).setPositiveButton(android.R.string.ok, null).show()
            }
            else -> Unit
        }
    }

    companion object {
        private const val KEY_VOLUME_ID = "volumeId"
        private const val KEY_IS_RECOVERY = "isRecovery"
        private const val KEY_IS_CHAPTER_PURCHASED = "isChapterPurchased"

        /**
         * create builds the arguments under the same keys that onViewCreated reads, so the two
         * must change together.
         */
        fun create(volumeId: Int, isRecovery: Boolean, isChapterPurchased: Boolean) = VolumeDetailFragment().apply {
            arguments = bundleOf(
                KEY_VOLUME_ID to volumeId,
                KEY_IS_RECOVERY to isRecovery,
                KEY_IS_CHAPTER_PURCHASED to isChapterPurchased
            )
        }
    }
}
