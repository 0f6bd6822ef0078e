/*
 * The two exits of the reward detail page: going back, or opening a web page at a given address.
 */
package jp.co.obnoto.mangapark.ui.reward.detail

/** Where the reward detail page goes next: back, or the page that tells how the reward is earned. */
sealed class Navigation {
    object Back : Navigation()
    data class RewardDetail(val url: String) : Navigation()
}
