/*
 * Wires the app's opening screens into the graph. Each @ContributesAndroidInjector method gives
 * its Activity or Fragment its own injector. The companion's @Provides methods build what those
 * screens' view models need from the one ApiClient. The view-model providers go into the shared
 * map under @ViewModelKey, where ViewModelFactory finds them by class.
 */
package jp.co.obnoto.mangapark.di

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import coin.GetCoinPairUseCase
import coin.GetCoinUseCase
import jp.co.obnoto.mangapark.core.domain.usecase.RegisterDeviceUseCase
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.data.repository.MaintenanceRepository
import jp.co.obnoto.mangapark.domain.usecase.FetchMaintenanceDetailUseCase
import jp.co.obnoto.mangapark.domain.usecase.IsFirstLaunchUseCase
import jp.co.obnoto.mangapark.ui.coin_notification.CoinNotification
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialActivity
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialCompleteFragment
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialIntroFragment
import jp.co.obnoto.mangapark.view.firstLaunchTutorial.FirstLaunchTutorialViewModel
import jp.co.obnoto.mangapark.view.splash.SplashActivity
import jp.co.obnoto.mangapark.view.splash.SplashFragment
import jp.co.obnoto.mangapark.view.splash.SplashViewModel
import jp.co.obnoto.mangapark.ui.first_launch_tutorial.FirstLaunchTutorialViewModel as IntroPageViewModel
import javax.inject.Singleton

/** The start: splash and first-launch tutorial screens, their view models and data; the coin notice. */
@Module
abstract class StartModule {
    @ContributesAndroidInjector
    abstract fun splashActivity(): SplashActivity

    @ContributesAndroidInjector
    abstract fun splashFragment(): SplashFragment

    @ContributesAndroidInjector
    abstract fun firstLaunchTutorialActivity(): FirstLaunchTutorialActivity

    @ContributesAndroidInjector
    abstract fun firstLaunchTutorialIntroFragment(): FirstLaunchTutorialIntroFragment

    @ContributesAndroidInjector
    abstract fun firstLaunchTutorialCompleteFragment(): FirstLaunchTutorialCompleteFragment

    companion object {
        /**
         * One DeviceRepository per scoped component, so the first-launch check and the device
         * registration in SplashViewModel share the same instance and preferences.
         */
        @Provides
        @Singleton
        fun deviceRepository(context: Context, apiClient: ApiClient, preferences: SharedPreferences) =
            DeviceRepository(apiClient, preferences, appVersion(context))

        @Provides
        @Singleton
        fun maintenanceRepository(apiClient: ApiClient) = MaintenanceRepository(apiClient)

        /**
         * Each call builds a new SplashViewModel with three fresh use cases; both device use cases
         * wrap the single DeviceRepository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(SplashViewModel::class)
        fun splashViewModel(deviceRepository: DeviceRepository, maintenanceRepository: MaintenanceRepository): ViewModel =
            SplashViewModel(
                IsFirstLaunchUseCase(deviceRepository),
                FetchMaintenanceDetailUseCase(maintenanceRepository),
                RegisterDeviceUseCase(deviceRepository)
            )

        /**
         * Two view models share the simple name FirstLaunchTutorialViewModel. This key is the one
         * under view.firstLaunchTutorial, while IntroPageViewModel is the alias for the
         * ui.first_launch_tutorial one, so the map holds two distinct keys.
         */
        @Provides
        @IntoMap
        @ViewModelKey(FirstLaunchTutorialViewModel::class)
        fun firstLaunchTutorialViewModel(): ViewModel = FirstLaunchTutorialViewModel()

        /**
         * Unscoped, so each injection gets a new GetCoinUseCase; the singleton CoinNotification
         * keeps the one it was built with.
         */
        @Provides
        fun getCoinUseCase(apiClient: ApiClient) = GetCoinUseCase(apiClient)

        @Provides
        @Singleton
        fun coinNotification(getCoinUseCase: GetCoinUseCase) = CoinNotification(GetCoinPairUseCase(getCoinUseCase))

        @Provides
        @IntoMap
        @ViewModelKey(IntroPageViewModel::class)
        fun introPageViewModel(getCoinUseCase: GetCoinUseCase): ViewModel = IntroPageViewModel(getCoinUseCase)

        /**
         * versionName can be null, and then the repository gets an empty string instead.
         */
        private fun appVersion(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
