package jp.co.obnoto.mangapark.view.search.new_result.page

import android.os.Bundle
import androidx.fragment.app.Fragment
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab

/**
 * One tab of a keyword or same-author search result. Its content (NewSearchResultPagePresenter and
 * NewSearchResultPageController) is joined by later work; until then the page is empty.
 */
class NewSearchResultPageFragment : Fragment() {
    companion object {
        fun newInstance(tab: SearchTab, mode: LegacySearchMode, keyword: String, titleId: Int) =
            NewSearchResultPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("tab", tab)
                    putSerializable("mode", mode)
                    putString("keyword", keyword)
                    putInt("titleId", titleId)
                }
            }
    }
}
