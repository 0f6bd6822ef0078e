/*
 * Shows the radio tab's list. The view model's radio index is fed to RadioTopController, and its
 * error events and load state go to the tab page's error and loading displays. Choosing the tab
 * does nothing here.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.top

import android.os.Bundle
import android.view.View
import jp.co.obnoto.mangapark.domain.usecase.radio.GetRadioIndexResponseUseCase
import jp.co.obnoto.mangapark.ui.top.TabPageFragment
import jp.co.obnoto.mangapark.ui.top.radio.RadioTopController
import jp.co.obnoto.mangapark.ui.top.radio.RadioTopViewModel
import javax.inject.Inject

/** The seiyu radio tab of the top shell: RadioTopViewModel's index through RadioTopController. */
class SeiyuRadioFragmentHolder : TabPageFragment(), SeiyuRadioTopContract.View {
    @Inject
    lateinit var getRadioIndexResponseUseCase: GetRadioIndexResponseUseCase

    /**
     * tabViewModel builds the view model from topDelegate and the injected use case, so injection
     * must have run before the first access.
     */
    val viewModel by tabViewModel { RadioTopViewModel(topDelegate, getRadioIndexResponseUseCase) }
    /**
     * Created on first use in onViewCreated and kept for the life of this fragment instance.
     */
    private val controller by lazy { RadioTopController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.showList(controller, { viewModel.refresh(true) }, { viewModel.refresh() })
        viewModel.radioIndexLiveData.observe(viewLifecycleOwner) { controller.setData(it) }
        viewModel.radioEvent.observe(viewLifecycleOwner) { showApiError(it) }
        viewModel.loadState.observe(viewLifecycleOwner) { showLoading(it) }
    }

    override fun onSelected() {}

    companion object {
        fun newInstance() = SeiyuRadioFragmentHolder()
    }
}
