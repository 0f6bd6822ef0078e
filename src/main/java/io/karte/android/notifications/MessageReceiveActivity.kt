/*
 * Handles a notification tap by building a KarteMessage from the launching intent. Ignore-type
 * messages go to IgnoredMessageHandler; any other message has its click tracked, is prepared, and
 * then has its target intent started. The activity finishes inside onCreate, so it never shows a
 * screen of its own.
 */
package io.karte.android.notifications

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.safedk.android.utils.Logger

import tracking.IgnoredMessageHandler
import tracking.MessageTracking

import message.KarteMessage
import message.MessageType

import logging.KarteLog

internal class MessageReceiveActivity : Activity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        KarteLog.log(MessageReceiveActivity.Companion.TAG, "Received notification click. Intent=${getIntent()}")
        val intent = getIntent()
        val message = KarteMessage(intent)
        if (message.messageType() == MessageType.MESSAGE_IGNORE) {
            IgnoredMessageHandler.handle(message)
        } else {
            MessageTracking.trackClick(message)
            // prepare runs after the click is tracked and before targetIntent is read.
            message.prepare()
            startActivityIfNotNull(this, message.targetIntent())
        }
        // Reached on both branches, so the activity ends even when nothing was launched.
        finish()
    }

    internal companion object {
        private const val TAG: String = "Karte.MessageReceiveActivity"

        /**
         * 呼び出しをログに残し、intentがnullでなければActivityを開始する
         */
        @JvmStatic
        fun startActivityIfNotNull(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A message with no target intent is dropped quietly instead of failing.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
