package jp.co.obnoto.mangapark.view.seiyu_radio.top

import androidx.fragment.app.Fragment

/**
 * A page of the top shell. Its content (the page's view model and controller) is joined by later
 * work; until then the page is empty.
 */
class SeiyuRadioFragmentHolder : Fragment(), SeiyuRadioTopContract.View {

    override fun onSelected() {}

    companion object {
        fun newInstance() = SeiyuRadioFragmentHolder()
    }
}
