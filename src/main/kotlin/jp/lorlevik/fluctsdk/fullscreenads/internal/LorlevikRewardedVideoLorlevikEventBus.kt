/*
 * A process-wide registry, reached through getInstance, that maps a group and unit id pair to one
 * Subscriber. The two ids are joined with a slash into one key. Subscribing again for the same
 * pair replaces the earlier subscriber, and getSubscriber returns null for a pair nobody
 * registered.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal

import android.app.Activity

/** Hands the fullscreen video's opening and closing to whoever subscribed for its group and unit. */
class LorlevikRewardedVideoLorlevikEventBus private constructor() {
    interface Subscriber {
        fun onOpened()
        fun onClosed(activity: Activity?)
    }

    private val subscribers = HashMap<String, Subscriber>()

    fun subscribe(groupId: String, unitId: String, subscriber: Subscriber) {
        subscribers["$groupId/$unitId"] = subscriber
    }

    fun getSubscriber(groupId: String, unitId: String): Subscriber? = subscribers["$groupId/$unitId"]

    companion object {
        private val instance = LorlevikRewardedVideoLorlevikEventBus()

        @JvmStatic
        fun getInstance(): LorlevikRewardedVideoLorlevikEventBus = instance
    }
}
