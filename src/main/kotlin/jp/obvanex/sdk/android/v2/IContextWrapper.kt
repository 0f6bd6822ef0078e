/*
 * Supplies a non-null Context to the SDK code that needs one.
 */
package jp.obvanex.sdk.android.v2

import android.content.Context

/** The host app's Context as the SDK's providers read it. */
interface IContextWrapper {
    fun getContext(): Context
}
