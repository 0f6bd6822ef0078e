package jp.co.obnoto.mangapark.di

import android.content.Context
import androidx.lifecycle.ViewModel
import auth.LogoutUseCase
import config.BuildConfig
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dk.CloseAccountUseCase
import dk.LoginUseCase
import dk.RegisterEmailUseCase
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
import setting.ClearImageCacheUseCase
import setting.GetImageCacheSizeUseCase
import setting.GetProfileIndexUseCase
import setting.UpdateImageQualityUseCase
import tracking.Tracker
import usecase.UpdatePasswordUseCase

/** Settings and account: the settings top and the screens its rows open, their view models and data. */
@Module
abstract class SettingsModule {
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

    companion object {
        @Provides
        @Singleton
        fun accountRepository(apiClient: ApiClient, deviceRepository: DeviceRepository) =
            AccountRepository(apiClient, deviceRepository)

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

        @Provides
        @IntoMap
        @ViewModelKey(CloseAccountViewModel::class)
        fun closeAccountViewModel(repository: AccountRepository): ViewModel =
            CloseAccountViewModel(CloseAccountUseCase(repository))
    }
}
