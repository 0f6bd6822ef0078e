package jp.co.obnoto.mangapark.view.lab.top

import androidx.fragment.app.Fragment

/**
 * A page of the top shell. Its content (the page's view model and controller) is joined by later
 * work; until then the page is empty.
 */
class LabFragmentHolder : Fragment(), LegacyLabTopContract.View {

    override fun onSelected() {}

    companion object {
        fun newInstance() = LabFragmentHolder()
    }
}
