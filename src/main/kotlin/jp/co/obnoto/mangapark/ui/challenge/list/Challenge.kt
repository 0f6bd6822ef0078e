/*
 * Maps a challenge from its protocol message into app types, with its progress and reward.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.RewardTargetType
import proto.api.challenge.ProtoChallenge

/** One of the reader's challenges, with its progress and the incentive (coins) it gives. */
data class Challenge(
    val id: Int,
    val name: String,
    val description: String,
    val type: ChallengeType,
    val status: ChallengeStatus,
    val reward: Reward
) {
    /**
     * The names must match the protocol type's names, because create converts by name with
     * valueOf.
     */
    enum class ChallengeType { READ, LOGIN, BUTTON, CHAPTER_READ, TITLE_READ, COIN_PURCHASE, UNREAD_TITLE_READ }

    /**
     * Same by-name rule as the type: an unknown name makes valueOf throw IllegalArgumentException.
     */
    enum class ChallengeStatus { IN_PROGRESS, DONE, RECEIVED }

    /** The coins a challenge gives and where it leads ([targetId] of [genre] when it is a title). */
    data class Reward(val coin: Int, val targetType: RewardTargetType, val genre: TitleGenre, val targetId: Int)

    companion object {
        /**
         * Coin, target type, genre and target id are gathered into Reward; the other fields are
         * copied one for one.
         */
        fun create(proto: ProtoChallenge) = Challenge(
            proto.id,
            proto.name,
            proto.description,
            ChallengeType.valueOf(proto.type.name),
            ChallengeStatus.valueOf(proto.status.name),
            Reward(proto.coin, RewardTargetType.create(proto.targetType), TitleGenre.create(proto.genre), proto.targetId)
        )
    }
}
