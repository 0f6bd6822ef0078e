/*
 * Shows the tutorial's final page: a list of recommended titles, an error text that retries when
 * tapped, and a finish button. Three view models feed the page. The Activity-scoped tutorial view
 * model sends Finish. TitlesInAdViewModel sends navigation events for the outro, intro and viewer.
 * TitlesInAdPageViewModel sends the loaded titles and the title that was tapped. Every way out
 * goes through openTop, which starts the top screen, optionally opens a second screen over it, and
 * finishes the Activity. TitlesInAdViewModel is told about this fragment's onStart and onResume by
 * explicit forwarding.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.support.DaggerFragment
import entry.TitleEntryPoint
import tutorial.TitleDisplayMode
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.di.TutorialAdViewModels
import jp.co.obnoto.mangapark.model.request.FirstRecommendedTitleRequest
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.TutorialCommand
import jp.co.obnoto.mangapark.ui.manga.title.ad.TitleNavigation
import jp.co.obnoto.mangapark.ui.manga.title.ad.TitlesInAdViewModel
import jp.co.obnoto.mangapark.ui.manga.title.ad.firstrecommendedtitle.FirstRecommendedTitleDialog
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageController
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageDestination
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageViewModel
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import tutorial.TitleSelection
import jp.co.obnoto.mangapark.core.common.ApiResult
import tutorial.TutorialTitle
import javax.inject.Inject
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.FirstLaunchTutorialViewModel as IntroPageViewModel

/**
 * The tutorial's last page (TitleEntryPoint.TUTORIAL): the titles the server recommends, each
 * opening its detail above the top, and the title of a link the app was first opened with; Finish
 * opens the top.
 */
class FirstLaunchTutorialCompleteFragment : DaggerFragment() {

    /**
     * The injected factory builds the Activity-scoped tutorial view model and the page view model.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Supplies TitlesInAdViewModel, which cannot come from the plain injected factory because it
     * takes a SavedStateHandle.
     */
    @Inject
    lateinit var viewModels: TutorialAdViewModels

    /**
     * Activity-scoped, so this is the same instance the intro page uses. Its command LiveData
     * carries Finish.
     */
    private val pageViewModel by lazy {
        ViewModelProvider(requireActivity(), viewModelFactory)[IntroPageViewModel::class.java]
    }
    private val titlesInAdViewModel by lazy {
        // The initializer runs with this fragment's creation extras, so the SavedStateHandle is
        // made for this fragment's scope.
        ViewModelProvider(this, viewModelFactory { initializer { viewModels.titlesInAd(createSavedStateHandle()) } })[TitlesInAdViewModel::class.java]
    }
    private val titlesViewModel by lazy {
        // Fragment-scoped: it holds the title list and the tapped-title events.
        ViewModelProvider(this, viewModelFactory)[TitlesInAdPageViewModel::class.java]
    }
    /**
     * Lazy and held by the fragment, so one controller and its adapter survive the view being
     * destroyed and recreated.
     */
    private val controller by lazy { TitlesInAdPageController(titlesViewModel) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observes the fragment's lifecycle, not the view's, so it keeps running across view
        // recreation.
        lifecycle.addObserver(titlesViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_first_launch_tutorial_complete, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tutorial_finish).setOnClickListener { pageViewModel.onFinishClicked() }
        view.findViewById<RecyclerView>(R.id.tutorial_titles).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        val error = view.findViewById<TextView>(R.id.tutorial_titles_error)
        // Tapping the error text forces a reload of the selected list.
        error.setOnClickListener { titlesViewModel.reloadSelected(true) }
        // Events are one-shot, so a Finish that was already handled is not replayed when the view
        // is recreated.
        pageViewModel.command.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() == TutorialCommand.Finish) openTop(null)
        }
        titlesInAdViewModel.navigation.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::navigate) }
        // The error text is visible only on Failure. Success replaces the list, and any other
        // result hides the error and leaves the list as it is.
        titlesViewModel.mediatorView.observe(viewLifecycleOwner) { result ->
            error.isVisible = result is ApiResult.Failure
            when (result) {
                is ApiResult.Success<*> -> @Suppress("UNCHECKED_CAST") controller.setData(result.value as List<TutorialTitle>)
                is ApiResult.Failure -> error.text = result.error.message
            }
        }
        // A tapped title opens its detail over the top screen.
        titlesViewModel.tutorialItemsView.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::openTitle) }
    }

    override fun onStart() {
        super.onStart()
        // TitlesInAdViewModel is not a lifecycle observer here, so start and resume are forwarded
        // by hand.
        titlesInAdViewModel.onStart()
    }

    override fun onResume() {
        super.onResume()
        titlesInAdViewModel.onResume()
    }

    private fun navigate(navigation: TitleNavigation) {
        when (navigation) {
            TitleNavigation.TutorialOutro -> {
                // Sets up the first-launch list in tutorial display mode before
                // openTutorialDeepLink runs.
                titlesViewModel.selectTarget(TitleSelection.FIRST_LAUNCH, TitleDisplayMode.TUTORIAL)
                titlesInAdViewModel.openTutorialDeepLink()
            }
            // Replaces this page, in the container it sits in, with a fresh intro page.
            TitleNavigation.TutorialIntro -> parentFragmentManager.beginTransaction()
                .replace(id, FirstLaunchTutorialIntroFragment.newInstance())
                .commit()
            is TitleNavigation.Viewer -> FirstRecommendedTitleDialog
                .newInstance(FirstRecommendedTitleRequest(navigation.titleId, navigation.chapterId))
                .show(childFragmentManager, "FirstRecommendedTitleDialog")
            else -> Unit
        }
    }

    private fun openTitle(destination: TitlesInAdPageDestination) {
        // Maps each destination to a title id and genre. Magazine is the only destination that
        // takes its genre from the params; for example, LabTitleItem with titleId 12 gives (12,
        // LAB).
        val (titleId, genre) = when (destination) {
            is TitlesInAdPageDestination.MangaTitleItem -> destination.params.titleId to TitleGenre.MANGA
            is TitlesInAdPageDestination.ComicTitleItem -> destination.params.titleId to TitleGenre.COMIC
            is TitlesInAdPageDestination.MagazineTitleItem -> destination.params.titleId to destination.params.genre
            is TitlesInAdPageDestination.LabTitleItem -> destination.params.titleId to TitleGenre.LAB
        }
        openTop(LegacyMangaTitleDetailActivity.createIntent(requireContext(), titleId, genre))
    }

    /** Leaves the tutorial for the top, with [above] (a title's detail or chapter) opened over it. */
    fun openTop(above: Intent?) {
        // The top screen starts first, so the intent started next lands above it. Finishing
        // removes the tutorial, so Back from the detail returns to the top screen.
        startActivity(LegacyTopActivity.createIntent(requireContext(), null))
        above?.let(::startActivity)
        requireActivity().finish()
    }

    companion object {
        fun newInstance() = FirstLaunchTutorialCompleteFragment().apply {
            // The page is created with TitleEntryPoint.TUTORIAL under the "previous" key in its
            // arguments.
            arguments = bundleOf("previous" to TitleEntryPoint.TUTORIAL)
        }
    }
}
