package jp.co.obnoto.mangapark

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import jp.co.obnoto.mangapark.di.DaggerAppComponent
import jp.co.obnoto.mangapark.ui.coin_notification.CoinNotification
import timber.log.Timber
import javax.inject.Inject

class MainApplication : Application(), HasAndroidInjector {
    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var coinNotification: CoinNotification

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        DaggerAppComponent.factory().create(this).inject(this)
        registerActivityLifecycleCallbacks(coinNotification)
        ProcessLifecycleOwner.get().lifecycle.addObserver(coinNotification)
    }

    override fun androidInjector(): AndroidInjector<Any> = androidInjector
}
