package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.TutorialCommand
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import javax.inject.Inject
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.FirstLaunchTutorialViewModel as IntroPageViewModel

/** The tutorial's last page: Finish opens the top. */
class FirstLaunchTutorialCompleteFragment : DaggerFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val pageViewModel by lazy {
        ViewModelProvider(requireActivity(), viewModelFactory)[IntroPageViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_first_launch_tutorial_complete, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tutorial_finish).setOnClickListener { pageViewModel.onFinishClicked() }
        pageViewModel.command.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() == TutorialCommand.Finish) {
                startActivity(LegacyTopActivity.createIntent(requireContext(), null))
                requireActivity().finish()
            }
        }
    }

    companion object {
        fun newInstance() = FirstLaunchTutorialCompleteFragment()
    }
}
