/*
 * Turns the intro page's Next and Skip clicks into page changes. Clicks go to the Activity-scoped
 * page view model, whose one-shot command comes back to this page. Next asks
 * FirstLaunchTutorialViewModel for the Complete state, and this page answers that state by
 * replacing itself with the complete page. Skip starts the top screen and finishes the Activity.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerFragment
import flags.TutorialFlags
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.TutorialCommand
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import javax.inject.Inject
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.FirstLaunchTutorialViewModel as IntroPageViewModel

/**
 * The tutorial's first page: Next turns to the Complete page, Skip leaves for the top. Both pages
 * share the Activity-wide view models; the page switch goes through FirstLaunchTutorialViewModel.
 */
class FirstLaunchTutorialIntroFragment : DaggerFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val pageViewModel by lazy {
        // Activity-scoped, so the complete page receives the same instance.
        ViewModelProvider(requireActivity(), viewModelFactory)[IntroPageViewModel::class.java]
    }
    private val tutorialViewModel by lazy {
        // Also Activity-scoped. It holds the page state observed below.
        ViewModelProvider(requireActivity(), viewModelFactory)[FirstLaunchTutorialViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the fragment's lifecycle rather than the view's.
        lifecycle.addObserver(pageViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_first_launch_tutorial_intro, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, before any button can be tapped.
        TutorialFlags.markIntroShown()
        view.findViewById<View>(R.id.tutorial_next).setOnClickListener { pageViewModel.onNextClicked() }
        view.findViewById<View>(R.id.tutorial_skip).setOnClickListener { pageViewModel.onSkipClicked() }
        // else covers an event that was already handled (null) and Finish, which only the complete
        // page acts on.
        pageViewModel.command.observe(viewLifecycleOwner) { event ->
            when (event.getContentIfNotHandled()) {
                TutorialCommand.Next -> tutorialViewModel.showComplete()
                TutorialCommand.Skip -> openTop()
                else -> Unit
            }
        }
        tutorialViewModel.state.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() == FirstLaunchTutorialState.Complete) {
                // Swaps in the complete page in this fragment's own container.
                parentFragmentManager.beginTransaction()
                    .replace(id, FirstLaunchTutorialCompleteFragment.newInstance())
                    .commit()
            }
        }
    }

    private fun openTop() {
        startActivity(LegacyTopActivity.createIntent(requireContext(), null))
        // Finishing the Activity keeps Back on the top screen from returning to the tutorial.
        requireActivity().finish()
    }

    companion object {
        fun newInstance() = FirstLaunchTutorialIntroFragment()
    }
}
