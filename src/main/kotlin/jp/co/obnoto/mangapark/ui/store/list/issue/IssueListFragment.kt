package jp.co.obnoto.mangapark.ui.store.list.issue

import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

class IssueListFragment : CatalogListFragment() {
    companion object {
        fun newInstance() = IssueListFragment().apply { arguments = bundleOf() }
    }
}
