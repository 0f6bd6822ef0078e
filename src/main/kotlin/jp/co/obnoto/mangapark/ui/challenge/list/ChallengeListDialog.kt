/*
 * Shows the challenge list as a dialog. The view model comes from the injected factory and
 * observes the dialog's lifecycle. Its state feeds an Epoxy controller, and its one-shot events
 * become an error dialog with retry, a manga title to open, a dismissal, a toast or a browser
 * intent. Taps on the bar and on rows go back to the view model.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.support.AndroidSupportInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import javax.inject.Inject

/**
 * The reader's challenges (ChallengeListViewModel + ChallengeListController); a done one's incentive is received here.
 * The bar over the list closes the dialog (home) and opens the page about challenges.
 */
class ChallengeListDialog : DialogFragment(R.layout.dialog_challenge_list) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: ChallengeListViewModel

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the factory is set before anything can use it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, before the dialog is built, so the window gets no title.
        setStyle(STYLE_NO_TITLE, 0)
        // Scoped to this fragment, so the view model lasts across configuration changes of this
        // dialog.
        viewModel = ViewModelProvider(this, viewModelFactory)[ChallengeListViewModel::class.java]
        lifecycle.addObserver(viewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The controller gets the view model so that its rows can call back on taps.
        val controller = ChallengeListController(viewModel)
        view.findViewById<RecyclerView>(R.id.challenge_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        view.findViewById<View>(R.id.challenge_home).setOnClickListener { viewModel.onHomeClicked() }
        view.findViewById<View>(R.id.challenge_url).setOnClickListener { viewModel.onUrlClicked() }
        // Observed with the view's lifecycle, so a recreated view subscribes again and gets the
        // latest state.
        viewModel.state.observe(viewLifecycleOwner) { controller.setData(it) }
        // Each event is unwrapped once, so a repeat delivery gives null and does nothing. An error
        // with no message shows a generic one, and retry runs the error's action only when it has
        // one.
        viewModel.event.observe(viewLifecycleOwner) { special ->
            when (val event = special.getContentIfNotHandled()) {
                is ChallengeListEvent.ShowTitleListingEvent -> AlertDialog.Builder(requireContext())
                    .setMessage(event.error.message ?: getString(R.string.api_error_message))
                    .setPositiveButton(R.string.api_error_retry) { _, _ -> event.error.retryAction?.invoke() }
                    .setNegativeButton(R.string.api_error_close, null)
                    .show()
                is ChallengeListEvent.OpenMangaEvent ->
                    startActivity(LegacyMangaTitleDetailActivity.createIntent(requireContext(), event.titleId, TitleGenre.MANGA))
                // Home just dismisses the dialog.
                ChallengeListEvent.OpenHomeEvent -> dismiss()
                ChallengeListEvent.ShowChallengeEmptyEvent ->
                    Toast.makeText(requireContext(), R.string.challenge_not_yet, Toast.LENGTH_SHORT).show()
                is ChallengeListEvent.OpenUrlEvent -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)))
                null -> Unit
            }
        }
    }
}
