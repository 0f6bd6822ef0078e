/*
 * Lists the rows of the settings top, each with the string resource for its title. It also holds
 * the one-shot event the settings top sends once the user has been logged out.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.R

/** The rows of the settings top, each with its title. */
enum class SettingItem(@StringRes val titleResId: Int) {
    PROFILE(R.string.setting_item_profile),
    /**
     * Title resources are not unique to these rows: IMAGE_QUALITY shares R.string.image_quality
     * with the image-quality dialog's title in SettingTopUiState.
     */
    IMAGE_QUALITY(R.string.image_quality),
    SUBSCRIPTION(R.string.setting_item_subscription),
    SIGNUP_LOGIN(R.string.setting_item_signup_login),
    LOGOUT(R.string.logout),
    CHANGE_EMAIL(R.string.setting_item_change_email),
    CHANGE_PASS(R.string.setting_item_change_pass),
    PUSH_NOTIFICATION(R.string.setting_item_push_notification),
    NOTIFICATION(R.string.setting_item_notification),
    SETTING_HOME(R.string.setting_item_home),
    DELETE_CACHE(R.string.delete_cache),
    INQUIRY(R.string.setting_item_inquiry),
    MESSAGE_AND_COMMENT(R.string.message_and_comments_on_the_title),
    QUESTION(R.string.questions),
    HOW_TO_USE(R.string.setting_item_how_to_use),
    INFORMATION(R.string.setting_item_information),
    TERMS(R.string.terms),
    PRIVACY_POLICY(R.string.privacy_policy),
    TOKUTEI(R.string.tokutei),
    NOTATION_COPYRIGHT(R.string.notation_copyright),
    PROCESS_CLOSE(R.string.setting_item_close_account),
    APP_VERSION(R.string.setting_item_app_version)
}

/** What the settings top tells its screen once. */
sealed class SettingTopEvent {
    /**
     * The only case; because the class is sealed, a when over it stays exhaustive.
     */
    object LoggedOut : SettingTopEvent()
}
