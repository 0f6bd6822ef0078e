package jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle

import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

class PublishedMagazineTitleFragment : CatalogListFragment() {
    companion object {
        fun newInstance(title: String, titleId: Int) = PublishedMagazineTitleFragment().apply { arguments = bundleOf("title" to title, "titleId" to titleId) }
    }
}
