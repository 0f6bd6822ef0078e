/*
 * Starts the process: logging, Firebase, the Dagger graph, the coin notification observer and the
 * MoPub ad SDK, in that order. Injection has to come before the observer registrations, since both
 * registrations read an injected field. The class also hands Dagger's dispatching injector to
 * Android components that ask for one.
 */
package jp.co.obnoto.mangapark

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.mobileads.FiveAdapterConfiguration
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import jp.co.obnoto.mangapark.di.DaggerAppComponent
import jp.co.obnoto.mangapark.ui.coin_notification.CoinNotification
import jp.lorlevik.mediation.mopub.LorlevikAdapterConfiguration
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
        // What FirebaseInitProvider does where the libraries' manifests are merged: the app's Firebase values are resources.
        FirebaseApp.initializeApp(this)
        // Fills androidInjector and coinNotification. Reading either before this line throws, as
        // both are lateinit.
        DaggerAppComponent.factory().create(this).inject(this)
        // The same object watches each activity's lifecycle here and the whole process's lifecycle
        // through ProcessLifecycleOwner on the next line.
        registerActivityLifecycleCallbacks(coinNotification)
        ProcessLifecycleOwner.get().lifecycle.addObserver(coinNotification)
        initializeMoPub()
    }

    /** MoPub with the networks the app mediates through it (Five, lorlevik); the ad unit and Five's app id are settings. */
    private fun initializeMoPub() {
        // Networks are named by their adapter configuration class names. Five's adapter also
        // receives its app id in a map keyed by the adapter's own key.
        val configuration = SdkConfiguration.Builder(getString(R.string.mopub_ad_unit_id))
            .withAdditionalNetwork(FiveAdapterConfiguration::class.java.name)
            .withAdditionalNetwork(LorlevikAdapterConfiguration::class.java.name)
            .withMediatedNetworkConfiguration(
                FiveAdapterConfiguration::class.java.name,
                mapOf(FiveAdapterConfiguration.FIVE_APP_ID_KEY to getString(R.string.five_app_id))
            )
            .build()
        // No listener is passed, so nothing in the app is told when initialisation finishes.
        MoPub.initializeSdk(this, configuration, null)
    }

    /**
     * Returns the injected dispatcher, so this is usable only after onCreate's inject call.
     */
    override fun androidInjector(): AndroidInjector<Any> = androidInjector
}
