/*
 * Wraps a host Context for the SDK interface and hands the same instance back from getContext.
 */
package jp.obvanex.sdk.android.v2

import android.content.Context

class ContextWrapper(private val context: Context) : IContextWrapper {
    private val hostContext: Context = context
    private val filesDirPath = context.filesDir.absolutePath

    override fun getContext(): Context = hostContext
}
