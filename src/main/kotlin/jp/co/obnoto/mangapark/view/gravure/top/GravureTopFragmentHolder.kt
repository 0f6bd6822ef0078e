/*
 * Fills TabPageFragment's shared list layout with the gravure index. The view model's
 * gravureIndexList goes to the controller, and its dialog goes to the API error display.
 */
package jp.co.obnoto.mangapark.view.gravure.top

import android.os.Bundle
import android.view.View
import jp.co.obnoto.mangapark.domain.usecase.gravure.GetGravureIndexUseCase
import jp.co.obnoto.mangapark.ui.top.TabPageFragment
import jp.co.obnoto.mangapark.ui.top.gravure.GravureTopController
import jp.co.obnoto.mangapark.ui.top.gravure.GravureTopViewModel
import javax.inject.Inject

/** The gravure tab of the top shell: GravureTopViewModel's items through GravureTopController. */
class GravureTopFragmentHolder : TabPageFragment(), LegacyGravureTopContract.View {
    @Inject
    lateinit var getGravureIndexUseCase: GetGravureIndexUseCase

    /**
     * Built through tabViewModel with the shared topDelegate and the injected use case, which must
     * already be injected when the view model is first read.
     */
    val viewModel by tabViewModel { GravureTopViewModel(topDelegate, getGravureIndexUseCase) }
    private val controller by lazy { GravureTopController(viewModel) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both callbacks given to showList force a refresh with true.
        view.showList(controller, { viewModel.refreshGravureIndex(true) }, { viewModel.refreshGravureIndex(true) })
        viewModel.gravureIndexList.observe(viewLifecycleOwner) { controller.setData(it) }
        viewModel.dialog.observe(viewLifecycleOwner) { showApiError(it) }
        viewModel.banners.observe(viewLifecycleOwner) { showLoading(it) }
    }

    override fun onSelected() {}

    companion object {
        fun newInstance() = GravureTopFragmentHolder()
    }
}
