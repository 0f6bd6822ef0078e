/*
 * Lists the failure reasons passed to RewardWallListener.onError; NOT_AVAILABLE is the only one.
 */
package jp.co.obnoto.mangapark.util.reward.tapjoy.error

/** Why the reward wall could not be shown. */
enum class RewardWallError {
    NOT_AVAILABLE
}
