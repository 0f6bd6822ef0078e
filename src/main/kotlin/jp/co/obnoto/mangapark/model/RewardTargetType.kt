/*
 * Maps the challenge proto's target type to the app enum: TITLE stays TITLE and every other value
 * becomes NONE.
 */
package jp.co.obnoto.mangapark.model

import proto.api.challenge.ProtoChallenge

/** What a challenge's reward leads to. */
enum class RewardTargetType {
    NONE,
    TITLE;

    companion object {
        fun create(type: ProtoChallenge.TargetType): RewardTargetType = if (type == ProtoChallenge.TargetType.TITLE) TITLE else NONE
    }
}
