// Stand-in for the Five ad SDK (com.five_corp.ad): a rewarded video slot (a(listener), b() loads,
// a() the state, a(activity) / c() show). There is no ad server here, so every load ends in NO_FILL
// (posted on the main thread, as an async load would) and nothing is ever shown or rewarded.
package com.five_corp.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper

class j_2(activity: Activity, slotId: String) : f_2 {
    private var state = i_2.NOT_LOADED
    private var listener: g_2? = null

    fun a(): i_2 = state

    fun a(listener: g_2) {
        this.listener = listener
    }

    fun b() {
        state = i_2.LOADING
        Handler(Looper.getMainLooper()).post {
            state = i_2.ERROR
            listener?.onFiveAdError(this, g_2.a.NO_FILL)
        }
    }

    fun a(activity: Activity): Boolean = false

    fun c(): Boolean = false
}
