/*
 * Models notification rows: a stored accepted flag, plus a display type that decides how the
 * switch shows it.
 */
package jp.co.obnoto.mangapark.model.view.notification_settings

/** One kind of notification the reader can switch; [displayType] says whether the switch shows the flag or its inverse. */
data class NotificationSetting(
    val type: String,
    val title: String,
    val displayType: DisplayType,
    val userProperty: UserProperty
) {
    /**
     * With REFUSE, accepted false shows the switch on; with ACCEPT, it shows the switch off.
     */
    enum class DisplayType { ACCEPT, REFUSE }

    data class UserProperty(val accepted: Boolean)

    /** Whether the switch of this row is on. */
    val isOn: Boolean get() = if (displayType == DisplayType.ACCEPT) userProperty.accepted else !userProperty.accepted
}

data class NotificationSettings(val settings: List<NotificationSetting>)
