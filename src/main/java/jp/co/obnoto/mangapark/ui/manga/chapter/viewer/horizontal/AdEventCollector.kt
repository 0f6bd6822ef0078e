/*
 * Reacts to reward-ad events for one viewer page. When the ad appears it hides the loading
 * indicator, and when the ad closes with a reward it reloads chapter access for the stored page.
 * Every other event is ignored.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

import common.SpecialEvent
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import rewardad.RewardAdEvent

private class AdEventCollector(private val model: MangaChapterHorizontalViewerViewModel, private val page: Int) : FlowCollector<RewardAdEvent> {
    override suspend fun emit(value: RewardAdEvent) {
        handleEvent(value)
    }

    private suspend fun handleEvent(value: RewardAdEvent) {
        when (value) {
            RewardAdEvent.ON_SHOW -> {
                Logger.log("ON_SHOW")
                model.eventState.value = SpecialEvent(HorizontalViewerEvent.HideLoading)
            }
            RewardAdEvent.ON_AD_CLOSE_WITH_REWARD -> {
                Logger.log("ON_AD_CLOSE_WITH_REWARD")
                // Only a rewarded close triggers this reload.
                model.loadChapterAccessFromModel(page)
            }
            else -> {
            }
        }
    }
}
