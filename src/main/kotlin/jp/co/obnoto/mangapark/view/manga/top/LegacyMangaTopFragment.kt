package jp.co.obnoto.mangapark.view.manga.top

import androidx.fragment.app.Fragment

/**
 * The manga top page, the shell's landing tab. Its content (the manga top view model and
 * controller) is joined by later work; until then the page is empty.
 */
class LegacyMangaTopFragment : Fragment(), LegacyMangaTopContract.View {

    /** What the page asks of its host, the top shell. */
    interface MangaTopPageListener {
        /** The user pulled to refresh the page. */
        fun onRefreshRequested()

        /** The page wants its contents (the read log) shown. */
        fun onContentsRequested()

        /** The user asked to retry after an error. */
        fun onRetryRequested()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {}

    companion object {
        fun newInstance() = LegacyMangaTopFragment()
    }
}
