/*
 * Shows a two-button dialog whose message becomes the recommended title's name once
 * FirstRecommendedTitleViewModel loads it. Button clicks go to the view model, which answers
 * through recommendedTitleResult. handle then asks the parent FirstLaunchTutorialCompleteFragment
 * to open a title detail or a chapter viewer, puts an error in place of the message, or dismisses.
 * The request given to newInstance reaches the view model through the SavedStateHandle, which is
 * seeded from the fragment's arguments.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.firstrecommendedtitle

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dagger.android.support.DaggerAppCompatDialogFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.di.TutorialAdViewModels
import jp.co.obnoto.mangapark.model.request.FirstRecommendedTitleRequest
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialCompleteFragment
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.core.common.getOrNull
import javax.inject.Inject

/**
 * The title the app was first opened for, offered at the tutorial's end: OK opens its chapter (or,
 * without one, its detail) above the top; cancel stays on the tutorial's last page.
 */
class FirstRecommendedTitleDialog : DaggerAppCompatDialogFragment() {
    /**
     * Injected by DaggerAppCompatDialogFragment when it attaches, so the lazy viewModel must not
     * be read before then.
     */
    @Inject
    lateinit var viewModels: TutorialAdViewModels

    private val viewModel by lazy {
        // The handle comes from this fragment's creation extras, which include its arguments, so
        // the "request" entry set by newInstance is visible to the view model.
        ViewModelProvider(this, viewModelFactory { initializer { viewModels.firstRecommendedTitle(createSavedStateHandle()) } })[FirstRecommendedTitleViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are tied to the fragment's own lifecycle, since a dialog fragment has no
        // separate view lifecycle here.
        lifecycle.addObserver(viewModel)
        // A failed or missing detail sets a null message. alert() is null while no AlertDialog
        // exists, and the update is then skipped.
        viewModel.mangaTitleDetail.observe(this) { detail -> alert()?.setMessage(detail.getOrNull()?.title?.name) }
        viewModel.recommendedTitleResult.observe(this) { event -> event.getContentIfNotHandled()?.let(::handle) }
    }

    /**
     * Both buttons get null listeners here and real ones once the dialog is shown, so a click
     * never dismisses the dialog by itself.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.first_recommended_title)
            .setMessage("")
            .setPositiveButton(R.string.first_recommended_ok, null)
            .setNegativeButton(R.string.close, null)
            .create()
            .apply {
                // getButton has nothing to return before the dialog is shown. Replacing the
                // listeners removes AlertDialog's automatic dismiss, so the dialog stays up until
                // the view model answers.
                setOnShowListener {
                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { viewModel.onOkClicked() }
                    getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { viewModel.onCancelClicked() }
                }
            }

    /**
     * Safe cast: null before onCreateDialog has run.
     */
    private fun alert() = dialog as? AlertDialog

    private fun handle(result: FirstRecommendedTitleResult) {
        val context = requireContext()
        // Throws unless this dialog was added as a child of FirstLaunchTutorialCompleteFragment.
        val host = requireParentFragment() as FirstLaunchTutorialCompleteFragment
        // The viewer opens episodeId as a manga chapter marked fromTutorial. Error keeps the
        // dialog open with the error text as its message.
        when (result) {
            is FirstRecommendedTitleResult.OpenTitle ->
                host.openTop(LegacyMangaTitleDetailActivity.createIntent(context, result.titleId, TitleGenre.MANGA))
            is FirstRecommendedTitleResult.OpenEpisode -> host.openTop(
                MangaViewerActivity.createIntent(
                    context,
                    MangaViewerRequest.create(result.episodeId, false, false, false, TitleGenre.MANGA, fromTutorial = true)
                )
            )
            is FirstRecommendedTitleResult.Error -> alert()?.setMessage(result.error.message)
            // The only result that closes the dialog.
            FirstRecommendedTitleResult.Cancel -> dismiss()
        }
    }

    companion object {
        /**
         * The request is stored under "request", the key the view model's SavedStateHandle
         * exposes.
         */
        fun newInstance(request: FirstRecommendedTitleRequest) =
            FirstRecommendedTitleDialog().apply { arguments = bundleOf("request" to request) }
    }
}
