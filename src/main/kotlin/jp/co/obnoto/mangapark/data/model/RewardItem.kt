/*
 * Copies a billing Reward message, field for field, into a Serializable model that can go where
 * Serializable values are required.
 */
package jp.co.obnoto.mangapark.data.model

import java.io.Serializable

/** A reward: what it is, the page that tells how it is earned, and the bonus coins it brings. */
data class RewardItem(
    val id: Int,
    val name: String,
    val description: String,
    val destination: String,
    val bonusCoin: Int
) : Serializable {
    companion object {
        fun from(reward: proto.api.billing.Reward) =
            RewardItem(reward.id, reward.name, reward.description, reward.destination, reward.bonusCoin)
    }
}
