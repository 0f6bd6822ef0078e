/*
 * Declares the app-wide Dagger graph. The factory takes the Application instance, and the
 * component then injects MainApplication, through which dagger-android injectors reach activities
 * and fragments. Because the component is @Singleton, it holds the single instance of every
 * @Singleton binding in its modules.
 */
package jp.co.obnoto.mangapark.di

import android.app.Application
import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule
import dagger.android.AndroidInjector
import jp.co.obnoto.mangapark.MainApplication
import javax.inject.Singleton

/** The app's graph; each area adds its module (one file per area) to this list. */
@Singleton
@Component(
    modules = [
        AndroidInjectionModule::class,
        AppModule::class,
        ViewModelModule::class,
        StartModule::class,
        CatalogModule::class,
        IssueSpecialModule::class,
        ViewerModule::class,
        TopShellModule::class,
        RadioModule::class,
        SettingsModule::class,
        MangaTopModule::class,
        StoreTabModule::class,
        SearchModule::class,
        TabsModule::class,
        BillingModule::class,
        TutorialAdModule::class,
        MiscModule::class,
        StoreListsModule::class,
        StoreSaleListsModule::class,
        NovelModule::class,
        CoinConfirmModule::class,
    ]
)
interface AppComponent : AndroidInjector<MainApplication> {
    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }
}
