/*
 * Which confirmation to show after the push switch changes: turned on or turned off.
 */
package jp.co.obnoto.mangapark.ui.setting.push_notification_settings

enum class PushMessage { Enabled, Disabled }
