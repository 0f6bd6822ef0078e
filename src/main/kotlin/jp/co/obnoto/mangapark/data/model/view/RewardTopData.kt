package jp.co.obnoto.mangapark.data.model.view

import jp.co.obnoto.mangapark.data.model.RewardItem

/** The reward top page: the rewards on offer. */
data class RewardTopData(val rewards: List<RewardItem>)
