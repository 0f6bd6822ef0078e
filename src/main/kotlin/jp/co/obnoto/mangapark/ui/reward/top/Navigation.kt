/*
 * The exits of the reward top page: back, a web page at an address, or one reward's detail screen.
 */
package jp.co.obnoto.mangapark.ui.reward.top

import jp.co.obnoto.mangapark.data.model.RewardItem

/** Where the reward top page goes next. */
sealed class Navigation {
    object Back : Navigation()
    data class WebView(val url: String) : Navigation()
    data class RewardDetail(val rewardItem: RewardItem) : Navigation()
}
