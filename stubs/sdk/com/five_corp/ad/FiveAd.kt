// Stand-in for the Five ad SDK (com.five_corp.ad), which no registry serves: SDK start-up only.
package com.five_corp.ad

import android.content.Context

object FiveAd {
    private var config: FiveAdConfig? = null

    @JvmStatic
    fun isInitialized(): Boolean = config != null

    @JvmStatic
    fun getSdkVersion(): Int = 0

    @JvmStatic
    fun initialize(context: Context, config: FiveAdConfig) {
        this.config = config
    }
}
