package jp.co.obnoto.mangapark.ui.coinlog

import androidx.fragment.app.Fragment

/**
 * The coin log list. Its content (CoinLogViewModel and CoinLogController) is joined by later work;
 * until then the page is empty.
 */
class CoinLogFragment : Fragment() {
    companion object {
        fun newInstance() = CoinLogFragment()
    }
}
