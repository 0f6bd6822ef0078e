/*
 * Click handler for one radio search row that, on tap, hands its RadioIndex to the controller's
 * view model through selectRadioIndex.
 */
package jp.co.obnoto.mangapark.ui.radio.search.result

import android.view.View
import jp.co.obnoto.mangapark.data.model.RadioIndex

internal class RadioSearchResultClickListener(
    private val radioIndex: RadioIndex,
    private val controller: RadioSearchResultController
) : View.OnClickListener {

    override fun onClick(v: View) {
        controller.viewModel.selectRadioIndex(radioIndex)
    }
}
