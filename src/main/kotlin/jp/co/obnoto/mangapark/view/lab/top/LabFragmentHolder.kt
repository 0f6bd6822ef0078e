/*
 * Fills TabPageFragment's shared list with the lab index. labIndex goes to the controller, error
 * goes to the API error display, and state goes to the loading indicator. Both retry callbacks
 * force a refresh.
 */
package jp.co.obnoto.mangapark.view.lab.top

import android.os.Bundle
import android.view.View
import jp.co.obnoto.mangapark.domain.usecase.lab.GetLabIndexUseCase
import jp.co.obnoto.mangapark.ui.top.TabPageFragment
import jp.co.obnoto.mangapark.ui.top.lab.LabTopController
import jp.co.obnoto.mangapark.ui.top.lab.LabTopViewModel
import javax.inject.Inject

/** The lab tab of the top shell: LabTopViewModel's index through LabTopController. */
class LabFragmentHolder : TabPageFragment(), LegacyLabTopContract.View {
    @Inject
    lateinit var getLabIndexUseCase: GetLabIndexUseCase

    val viewModel by tabViewModel { LabTopViewModel(topDelegate, getLabIndexUseCase) }
    /**
     * Needs a Context, so the controller can only be built once the fragment is attached.
     */
    private val controller by lazy { LabTopController(requireContext(), viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both callbacks given to showList force a refresh with true.
        view.showList(controller, { viewModel.refresh(true) }, { viewModel.refresh(true) })
        viewModel.labIndex.observe(viewLifecycleOwner) { controller.setData(it) }
        viewModel.error.observe(viewLifecycleOwner) { showApiError(it) }
        viewModel.state.observe(viewLifecycleOwner) { showLoading(it) }
    }

    override fun onSelected() {}

    companion object {
        fun newInstance() = LabFragmentHolder()
    }
}
