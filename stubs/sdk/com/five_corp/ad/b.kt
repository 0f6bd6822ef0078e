// Stand-in for the Five ad SDK (com.five_corp.ad, by the names its callers hold), which no registry
// serves: SDK start-up. c() is whether it has started, a() the SDK version, a(context, config) starts it.
package com.five_corp.ad

import android.content.Context

/**
 * Keeps the config passed to a(context, config) and ignores the context. c() reports whether a
 * config was given, and a() always returns 0.
 */
object b {
    private var config: d? = null

    @JvmStatic
    fun c(): Boolean = config != null

    @JvmStatic
    fun a(): Int = 0

    @JvmStatic
    fun a(context: Context, config: d) {
        this.config = config
    }
}
