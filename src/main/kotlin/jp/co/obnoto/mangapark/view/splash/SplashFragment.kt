/*
 * Hosts the splash: it passes the launch link to SplashViewModel, shows progress until loading is
 * Done, and acts on each navigation event once. Paths that leave start the next activity and
 * finish this one, so back does not return to the splash. Dialogs cannot be cancelled, so their
 * button decides what happens next.
 */
package jp.co.obnoto.mangapark.view.splash

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerFragment
import deeplink.GetAndClearDeepLinkUseCase
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.common.MaintenancePopupViewModel
import jp.co.obnoto.mangapark.view.common.LoadingState
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import javax.inject.Inject

/** Runs the splash flow and turns SplashViewModel's navigation events into screens and dialogs. */
class SplashFragment : DaggerFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var deepLinks: GetAndClearDeepLinkUseCase

    private val viewModel: SplashViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[SplashViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_splash, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("DEPRECATION")
        viewModel.setLaunchUri(arguments?.getParcelable(ARG_URI))
        val progress = view.findViewById<View>(R.id.splash_progress)
        // Progress stays visible for every state except Done.
        viewModel.loadingState.observe(viewLifecycleOwner) { progress.isVisible = it != LoadingState.Done }
        // getContentIfNotHandled yields each event only once, so a new view observing the same
        // LiveData does not navigate again.
        viewModel.navigationEvents.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { navigate(it) }
        }
    }

    private fun navigate(navigation: SplashNavigation) {
        when (navigation) {
            // Start opens the top with no link, and Home passes the view model's link on.
            SplashNavigation.Start -> openTop(null)
            is SplashNavigation.Home -> openTop(navigation.uri)
            SplashNavigation.Tutorial -> {
                // The link is kept for the tutorial's end, which offers the title it names.
                @Suppress("DEPRECATION")
                arguments?.getParcelable<Uri>(ARG_URI)?.let { deepLinks.save(it.toString()) }
                startActivity(FirstLaunchTutorialActivity.createIntent(requireContext()))
                requireActivity().finish()
            }
            is SplashNavigation.Error -> dialog()
                .setTitle(navigation.error.title)
                .setMessage(navigation.error.message)
                .setPositiveButton(R.string.start_retry) { _, _ -> navigation.error.retryAction?.invoke() }
                .show()
            is SplashNavigation.Notice -> dialog()
                .setTitle(navigation.announcement.title)
                .setMessage(navigation.announcement.message)
                .setPositiveButton(R.string.start_ok) { _, _ -> viewModel.onNavigateClicked() }
                .show()
            is SplashNavigation.Failure -> {
                // For Failure, the maintenance popup view model follows the view's lifecycle, and
                // any popup state it posts finishes the activity. Close only calls onConfirm and
                // leaves the finish to that state.
                val popup = ViewModelProvider(this, viewModelFactory)[MaintenancePopupViewModel::class.java]
                viewLifecycleOwner.lifecycle.addObserver(popup)
                popup.popupStateLiveData.observe(viewLifecycleOwner) { requireActivity().finish() }
                // A null title or message falls back to the stock maintenance texts.
                dialog()
                    .setTitle(navigation.title ?: getString(R.string.start_maintenance_title))
                    .setMessage(navigation.message ?: getString(R.string.start_maintenance_message))
                    .setPositiveButton(R.string.start_close) { _, _ -> popup.onConfirm() }
                    .show()
            }
        }
    }

    /**
     * Not cancelable, so neither back nor an outside tap can dismiss a dialog. In the error
     * dialog, a null retryAction makes the button just close it.
     */
    private fun dialog() = AlertDialog.Builder(requireContext()).setCancelable(false)

    /**
     * Used for Start and Home; it finishes the splash so the splash is not left under the top.
     */
    private fun openTop(uri: Uri?) {
        startActivity(LegacyTopActivity.createIntent(requireContext(), uri))
        requireActivity().finish()
    }

    companion object {
        private const val ARG_URI = "uri"

        /**
         * A null uri is stored as null and read back as null by onViewCreated.
         */
        fun newInstance(uri: Uri?) = SplashFragment().apply { arguments = bundleOf(ARG_URI to uri) }
    }
}
