package jp.co.obnoto.mangapark.view.search.result.page

import android.os.Bundle
import androidx.fragment.app.Fragment
import jp.co.obnoto.mangapark.data.model.SearchResultRequest

/**
 * One tab of a category, genre or zenwa search result. Its content (SearchResultPagePresenter and
 * SearchResultPageController) is joined by later work; until then the page is empty.
 */
class SearchResultPageFragment : Fragment() {
    companion object {
        private const val KEY_REQUEST = "request"
        private const val KEY_INDEX = "index"

        fun create(request: SearchResultRequest, index: Int) = SearchResultPageFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_REQUEST, request)
                putInt(KEY_INDEX, index)
            }
        }
    }
}
