/*
 * Makes the settings, login, account and notification screens injectable and supplies their view
 * models through the view-model map. AccountRepository and ProfileRepository are singletons built
 * over the injected ApiClient and DeviceRepository. Most view models wrap AccountRepository in use
 * cases made fresh at each creation. The legacy profile registration Activity instead gets a
 * subcomponent with its own presenter module. The legacy change-email view model builds a
 * LegacyUserRepository of its own.
 */
package jp.co.obnoto.mangapark.di

import android.content.Context
import androidx.lifecycle.ViewModel
import auth.LogoutUseCase
import config.BuildConfig
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import auth.CloseAccountUseCase
import auth.LoginUseCase
import auth.RegisterEmailUseCase
import dagger.multibindings.IntoMap
import information.GetHasUnreadInformationUseCase
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.ui.info.InformationListActivity
import jp.co.obnoto.mangapark.ui.login.change.password.LoginChangePasswordActivity
import jp.co.obnoto.mangapark.ui.login.change.password.LoginChangePasswordViewModel
import jp.co.obnoto.mangapark.ui.login.close_account.CloseAccountActivity
import jp.co.obnoto.mangapark.ui.login.close_account.CloseAccountViewModel
import jp.co.obnoto.mangapark.ui.login.top.LoginTopActivity
import jp.co.obnoto.mangapark.ui.login.top.LoginTopViewModel
import jp.co.obnoto.mangapark.ui.setting.top.SettingTopActivity
import jp.co.obnoto.mangapark.ui.setting.top.SettingTopViewModel
import javax.inject.Singleton
import jp.co.obnoto.mangapark.ui.setting.notification.NotificationSettingsActivity
import jp.co.obnoto.mangapark.ui.setting.notification.NotificationSettingsViewModel
import jp.co.obnoto.mangapark.ui.setting.push_notification_settings.PushNotificationSettingsActivity
import jp.co.obnoto.mangapark.ui.setting.push_notification_settings.PushNotificationSettingsViewModel
import jp.co.obnoto.mangapark.ui.setting.safetymode.SafetyModeSettingsActivity
import jp.co.obnoto.mangapark.ui.setting.safetymode.SafetyModeSettingsViewModel
import notificationsetting.GetNotificationSettingsUseCase
import notificationsetting.RegisterNotificationSettingsUseCase
import settings.GetSafetyModeUseCase
import settings.UpdateSafetyModeUseCase
import jp.co.obnoto.mangapark.domain.repository.LegacyUserRepository
import jp.co.obnoto.mangapark.ui.common.MaintenancePopupViewModel
import jp.co.obnoto.mangapark.ui.setting.howtouse.HowToUseViewModel
import jp.co.obnoto.mangapark.view.settings.LegacyHowToUseActivity
import jp.co.obnoto.mangapark.domain.repository.ProfileRepository
import jp.co.obnoto.mangapark.view.login.changeEmail.LegacyLoginChangeEmailActivity
import jp.co.obnoto.mangapark.view.login.changeEmail.LegacyLoginChangeEmailViewModel
import jp.co.obnoto.mangapark.view.settings.LegacyRegistrationProfileActivity
import jp.co.obnoto.mangapark.view.settings.LegacyRegistrationProfilePresenter
import jp.co.obnoto.mangapark.view.settings.RegistrationProfilePresenter
import setting.ClearImageCacheUseCase
import setting.GetImageCacheSizeUseCase
import setting.GetProfileIndexUseCase
import setting.UpdateImageQualityUseCase
import tracking.Tracker
import usecase.UpdatePasswordUseCase

/** Settings and account: the settings top and the screens its rows open, their view models and data. */
@Module
abstract class SettingsModule {
    /**
     * Each injector method binds a subcomponent factory under the Activity's class. An Activity
     * with no such entry in any installed module cannot be injected through dagger-android.
     */
    @ContributesAndroidInjector
    abstract fun settingTopActivity(): SettingTopActivity

    @ContributesAndroidInjector
    abstract fun loginTopActivity(): LoginTopActivity

    @ContributesAndroidInjector
    abstract fun informationListActivity(): InformationListActivity

    @ContributesAndroidInjector
    abstract fun loginChangePasswordActivity(): LoginChangePasswordActivity

    @ContributesAndroidInjector
    abstract fun closeAccountActivity(): CloseAccountActivity

    @ContributesAndroidInjector
    abstract fun notificationSettingsActivity(): NotificationSettingsActivity

    @ContributesAndroidInjector
    abstract fun pushNotificationSettingsActivity(): PushNotificationSettingsActivity

    @ContributesAndroidInjector
    abstract fun safetyModeSettingsActivity(): SafetyModeSettingsActivity

    @ContributesAndroidInjector
    abstract fun legacyLoginChangeEmailActivity(): LegacyLoginChangeEmailActivity

    @ContributesAndroidInjector
    abstract fun legacyHowToUseActivity(): LegacyHowToUseActivity

    /**
     * Installing RegistrationProfileScreen here makes RegistrationProfilePresenter resolvable only
     * inside this Activity's graph. That graph also binds the Activity instance being injected.
     */
    @ContributesAndroidInjector(modules = [RegistrationProfileScreen::class])
    abstract fun legacyRegistrationProfileActivity(): LegacyRegistrationProfileActivity

    /** The profile screen's presenter, made for the Activity it drives. */
    @Module
    object RegistrationProfileScreen {
        /**
         * Because it sits in a Kotlin object, this provider needs no module instance. It takes the
         * singleton ProfileRepository from the parent component.
         */
        @Provides
        fun presenter(activity: LegacyRegistrationProfileActivity, tracker: Tracker, repository: ProfileRepository): RegistrationProfilePresenter =
            LegacyRegistrationProfilePresenter(activity, tracker, repository)
    }

    companion object {
        @Provides
        @Singleton
        fun accountRepository(apiClient: ApiClient, deviceRepository: DeviceRepository) =
            AccountRepository(apiClient, deviceRepository)

        /**
         * ProfileRepository is shared the same way, and the profile registration presenter
         * receives this instance.
         */
        @Provides
        @Singleton
        fun profileRepository(apiClient: ApiClient, deviceRepository: DeviceRepository) =
            ProfileRepository(apiClient, deviceRepository)

        /**
         * The app's versionName is read from PackageManager each time a SettingTopViewModel is
         * made. orEmpty turns a null versionName into an empty one, so BuildConfig always gets a
         * non-null String. The cache use cases are built over the injected Context, and the four
         * account use cases share one AccountRepository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(SettingTopViewModel::class)
        fun settingTopViewModel(context: Context, repository: AccountRepository, tracker: Tracker): ViewModel =
            SettingTopViewModel(
                GetProfileIndexUseCase(repository),
                UpdateImageQualityUseCase(repository),
                LogoutUseCase(repository),
                GetHasUnreadInformationUseCase(repository),
                BuildConfig(context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()),
                ClearImageCacheUseCase(context),
                GetImageCacheSizeUseCase(context),
                tracker
            )

        /**
         * The login and e-mail registration use cases are made per view model over the shared
         * AccountRepository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(LoginTopViewModel::class)
        fun loginTopViewModel(repository: AccountRepository): ViewModel =
            LoginTopViewModel(LoginUseCase(repository), RegisterEmailUseCase(repository))

        @Provides
        @IntoMap
        @ViewModelKey(LoginChangePasswordViewModel::class)
        fun loginChangePasswordViewModel(repository: AccountRepository): ViewModel =
            LoginChangePasswordViewModel(UpdatePasswordUseCase(repository))

        /**
         * Reading and registering notification settings both go through the one AccountRepository
         * instance.
         */
        @Provides
        @IntoMap
        @ViewModelKey(NotificationSettingsViewModel::class)
        fun notificationSettingsViewModel(repository: AccountRepository, tracker: Tracker): ViewModel =
            NotificationSettingsViewModel(
                GetNotificationSettingsUseCase(repository), RegisterNotificationSettingsUseCase(repository), tracker
            )

        /**
         * This takes nothing from the graph. The map entry still lets the view model be created by
         * its class key.
         */
        @Provides
        @IntoMap
        @ViewModelKey(PushNotificationSettingsViewModel::class)
        fun pushNotificationSettingsViewModel(): ViewModel = PushNotificationSettingsViewModel()

        @Provides
        @IntoMap
        @ViewModelKey(SafetyModeSettingsViewModel::class)
        fun safetyModeSettingsViewModel(repository: AccountRepository, tracker: Tracker): ViewModel =
            SafetyModeSettingsViewModel(GetSafetyModeUseCase(repository), UpdateSafetyModeUseCase(repository), tracker)

        /**
         * A new LegacyUserRepository is built for each view model rather than taken from a
         * singleton. Nothing here is shared with AccountRepository or with another change-email
         * view model.
         */
        @Provides
        @IntoMap
        @ViewModelKey(LegacyLoginChangeEmailViewModel::class)
        fun legacyLoginChangeEmailViewModel(apiClient: ApiClient, deviceRepository: DeviceRepository): ViewModel =
            LegacyLoginChangeEmailViewModel(LegacyUserRepository(apiClient, deviceRepository))

        /**
         * Only the Tracker comes from the graph; each lookup makes a new view model.
         */
        @Provides
        @IntoMap
        @ViewModelKey(MaintenancePopupViewModel::class)
        fun maintenancePopupViewModel(tracker: Tracker): ViewModel = MaintenancePopupViewModel(tracker)

        @Provides
        @IntoMap
        @ViewModelKey(HowToUseViewModel::class)
        fun howToUseViewModel(tracker: Tracker): ViewModel = HowToUseViewModel(tracker)

        /**
         * CloseAccountUseCase wraps the same AccountRepository instance that the login and logout
         * use cases use.
         */
        @Provides
        @IntoMap
        @ViewModelKey(CloseAccountViewModel::class)
        fun closeAccountViewModel(repository: AccountRepository): ViewModel =
            CloseAccountViewModel(CloseAccountUseCase(repository))
    }
}
