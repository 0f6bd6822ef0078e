package jp.co.obnoto.mangapark.ui.store.list.ranking

import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

class RankingListFragment : CatalogListFragment() {
    companion object {
        fun newInstance(title: String) = RankingListFragment().apply { arguments = bundleOf("title" to title) }
    }
}
