// Stand-in for the Five ad SDK (com.five_corp.ad): a rewarded video slot. There is no ad server
// here, so every load ends in NO_FILL (posted on the main thread, as an async load would) and
// nothing is ever shown or rewarded.
package com.five_corp.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper

class FiveAdVideoReward(activity: Activity, val slotId: String) : FiveAdInterface {
    private var state = FiveAdState.NOT_LOADED
    private var listener: FiveAdListener? = null

    override fun getState(): FiveAdState = state

    fun setListener(listener: FiveAdListener) {
        this.listener = listener
    }

    fun loadAdAsync() {
        state = FiveAdState.LOADING
        Handler(Looper.getMainLooper()).post {
            state = FiveAdState.ERROR
            listener?.onFiveAdError(this, FiveAdListener.ErrorCode.NO_FILL)
        }
    }

    fun show(activity: Activity): Boolean = false

    fun show(): Boolean = false
}
