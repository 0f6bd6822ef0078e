/*
 * Binds a lab title's detail page to LabTitleDetailViewModel. The state flow drives
 * LabTitleDetailController and an error dialog, and a one-shot events LiveData drives navigation,
 * toasts and sharing. The view model is built lazily through the injected TitleDetailViewModels,
 * so neither it nor the controller may be touched before injection. Only a fresh start triggers a
 * reload.
 */
package jp.co.obnoto.mangapark.ui.lab.title.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import entity.LabTitleDetailState
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.di.TitleDetailViewModels
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import kotlinx.coroutines.launch
import javax.inject.Inject

/** A lab title's detail page: LabTitleDetailViewModel's state through LabTitleDetailController, its events as navigation. */
class LabTitleDetailFragment : CatalogListFragment() {
    @Inject
    lateinit var viewModels: TitleDetailViewModels

    val viewModel: LabTitleDetailViewModel by lazy {
        // createSavedStateHandle seeds the handle from the fragment's arguments, so the view model
        // sees the titleId set in newInstance.
        ViewModelProvider(this, viewModelFactory { initializer { viewModels.lab(createSavedStateHandle()) } })[LabTitleDetailViewModel::class.java]
    }
    private val controller by lazy { LabTitleDetailController(viewModel) }

    /** The load error last shown: a state that still holds it does not show it again. */
    private var errorShown: Any? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observes the fragment's lifecycle, not the view's. The registry ignores a second add of
        // the same observer when a new view is created.
        lifecycle.addObserver(viewModel)
        view.showList(controller)
        viewModel.events.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::handle) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is STARTED. Each return restarts it, which can
            // deliver a state that was already seen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    controller.setData(state.titleDetail?.let(::LabTitleDetailState))
                    // Compared by identity. A restarted collection that redelivers the same error
                    // object shows no second dialog. A new error object does, even one equal to
                    // the last.
                    state.error?.takeIf { it !== errorShown }?.let { error ->
                        errorShown = error
                        AlertDialog.Builder(requireContext())
                            .setTitle(error.title)
                            .setMessage(error.message)
                            .setPositiveButton(R.string.title_detail_retry) { _, _ -> viewModel.onRefresh() }
                            .setNegativeButton(R.string.catalog_cancel, null)
                            .show()
                    }
                }
            }
        }
        // Back is intercepted for as long as the view lives; leaving then depends on the view
        // model sending Finish.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { viewModel.finishScreen() }
        // Reload only on a fresh start, not after state is restored.
        if (savedInstanceState == null) viewModel.reloadWithNotification()
    }

    private fun handle(event: LabTitleEvent) {
        // OpenShare sends the text and the url, joined by a space, as plain text through a chooser
        // titled with the text. OpenLabChapterViewer does nothing unless the host is a
        // LegacyMangaTitleDetailActivity.
        when (event) {
            LabTitleEvent.Finish -> requireActivity().finish()
            is LabTitleEvent.ShowMessage -> Toast.makeText(requireContext(), event.messageRes, Toast.LENGTH_SHORT).show()
            is LabTitleEvent.OpenShare -> startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${event.text} ${event.url}"), event.text)
            )
            is LabTitleEvent.OpenAuthor -> startActivity(NewSearchResultActivity.createIntent(requireContext(), LegacySearchMode.SAME_AUTHOR_TITLE, event.authorName))
            is LabTitleEvent.OpenLabChapterViewer -> (activity as? LegacyMangaTitleDetailActivity)?.openViewer(event.request.toViewerRequest())
        }
    }

    companion object {
        fun newInstance(titleId: Int) = LabTitleDetailFragment().apply { arguments = bundleOf("titleId" to titleId) }
    }
}
