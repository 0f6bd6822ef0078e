/*
 * Collects LogoutState values from a flow and shows a snackbar with the done_logout string only
 * for LogoutSuccess. Every other state is ignored.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import android.content.Context
import jp.co.obnoto.mangapark.R
import kotlinx.coroutines.flow.FlowCollector
import jp.co.obnoto.mangapark.ui.common.SnackbarHelper

/**
 * Collector for logout events
 */
private class LogoutEventCollector(
    private val context: Context
) : FlowCollector<LogoutState> {
    
    override suspend fun emit(value: LogoutState) {
        handleLogoutState(value)
    }

    private fun handleLogoutState(state: LogoutState) {
        if (state is LogoutState.LogoutSuccess) {
            // A new SnackbarHelper is built for each success, using the held context.
            SnackbarHelper(context).show(
                context.getString(R.string.done_logout)
            )
        }
    }
}
