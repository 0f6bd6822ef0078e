/*
 * Receives a notification-click broadcast and turns the intent into a KarteMessage. Ignore-type
 * messages go to IgnoredMessageHandler; any other message has its click tracked, is prepared, and
 * then has its target intent started from the receiver's context.
 */
package io.karte.android.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi

import com.safedk.android.utils.Logger

import tracking.IgnoredMessageHandler
import tracking.MessageTracking

import message.KarteMessage
import message.MessageType

import logging.KarteLog

/**
 * Lint treats this receiver as needing API level 19 (KITKAT) or higher.
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
internal class MessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        KarteLog.log(MessageReceiver.Companion.TAG, "Received notification click. Intent=${intent}")
        val message = KarteMessage(intent)
        if (message.messageType() == MessageType.MESSAGE_IGNORE) {
            IgnoredMessageHandler.handle(message)
        } else {
            MessageTracking.trackClick(message)
            message.prepare()
            // Unlike MessageReceiveActivity there is nothing to finish here; onReceive simply
            // returns after the start call.
            startActivityIfNotNull(context, message.targetIntent())
        }
    }

    internal companion object {
        private const val TAG: String = "Karte.MessageReceiver"

        /**
         * 呼び出しをログに残し、intentがnullでなければActivityを開始する
         */
        @JvmStatic
        fun startActivityIfNotNull(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null target intent returns early, so nothing is launched.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
