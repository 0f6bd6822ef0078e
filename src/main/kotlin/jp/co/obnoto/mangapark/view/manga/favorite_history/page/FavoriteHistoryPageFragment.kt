package jp.co.obnoto.mangapark.view.manga.favorite_history.page

import android.os.Bundle
import androidx.fragment.app.Fragment
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity.FavoriteHistoryMode

/**
 * One bookshelf page (favorites, history or purchased). Its content (FavoriteHistoryPagePresenter
 * and its view) is joined by later work; until then the page is empty.
 */
class FavoriteHistoryPageFragment : Fragment() {

    val mode: FavoriteHistoryMode
        get() = requireArguments().getSerializable(KEY_MODE) as FavoriteHistoryMode

    companion object {
        private const val KEY_MODE = "mode"

        fun newInstance(mode: FavoriteHistoryMode) = FavoriteHistoryPageFragment().apply {
            arguments = Bundle().apply { putSerializable(KEY_MODE, mode) }
        }
    }
}
