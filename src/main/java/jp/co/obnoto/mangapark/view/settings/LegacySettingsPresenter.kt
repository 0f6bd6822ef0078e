/*
 * Backs the settings screen. It loads the profile together with the image cache size, keeps the
 * user's pending image quality choice and saves it to the profile, clears the image cache, and
 * logs out. Every request runs on io, delivers on the main thread, toggles the view's progress
 * indicator, and is added to one CompositeDisposable that onStop clears. settingsData is the last
 * loaded snapshot, imageQuality is the pending choice seeded from it, and glideDiskCacheSize is
 * the cache size text. After a successful logout, reloadSettings fetches the profile again and
 * redraws only the account section.
 */
package jp.co.obnoto.mangapark.view.settings

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import api.proto.profile.ProfileResponse
import io.grpc.StatusRuntimeException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.data.model.CoinMapper
import jp.co.obnoto.mangapark.data.model.ImageQuality
import jp.co.obnoto.mangapark.data.model.view.SettingsMapper
import jp.co.obnoto.mangapark.data.model.view.SettingsViewData
import jp.co.obnoto.mangapark.domain.repository.LegacyUserRepository
import jp.co.obnoto.mangapark.domain.repository.ProfileRepository
import jp.co.obnoto.mangapark.domain.usecase.ClearGlideCacheUseCase
import jp.co.obnoto.mangapark.domain.usecase.GlideDiskCacheSizeUseCase
import jp.co.obnoto.mangapark.domain.usecase.SessionExpiredException
import jp.co.obnoto.mangapark.util.CoinNotifier
import timber.log.Timber

class LegacySettingsPresenter(
    private val mSettingView: SettingsView,
    private val mProfileRepository: ProfileRepository,
    private val mLegacyUserRepository: LegacyUserRepository,
    private val getGlideDiskCacheSizeUseCase: GlideDiskCacheSizeUseCase,
    private val clearGlideCacheUseCase: ClearGlideCacheUseCase
) :
    SettingsPresenter,
    LifecycleObserver {

    private val disposables = CompositeDisposable()
    /**
     * Cache size text from the last successful load. It stays empty until fetchSettings or
     * loadProfile succeeds.
     */
    private var glideDiskCacheSize: String = ""
    /**
     * The choice being edited. It is ADAPTIVE until a load succeeds, then takes the loaded value
     * until the user picks another.
     */
    private var imageQuality = ImageQuality.ADAPTIVE
    /**
     * Null until a load succeeds. While it is null, onSettingsChanged treats any choice as changed
     * and saves it, and syncImageQuality does nothing.
     */
    private var settingsData: SettingsViewData? = null

    override fun onStop() {
        Timber.d("onStop")

        mSettingView.setProgressVisible(false)
        // Disposing skips doFinally for requests still in flight, so the progress indicator is
        // hidden above first. The composite stays usable, so later requests still run.
        disposables.clear()
    }

    override fun onSettingsChanged() {
        // Example: settings loaded with ADAPTIVE. If the user picks another quality, the values
        // differ and a request is sent. If the user picks ADAPTIVE again, nothing is sent.
        if (imageQuality != settingsData?.imageQuality) {
            updateImageQuality(imageQuality)
        }
    }

    override fun onImageQualityChanged(imageQuality: ImageQuality) {
        // Only records the choice. Nothing reaches the repository until onSettingsChanged or
        // saveImageQuality runs.
        this.imageQuality = imageQuality
    }

    override fun showImageQuality() {
        mSettingView.showImageQualityDialog(imageQuality)
    }

    override fun saveImageQuality() {
        // Saves even when the choice equals the loaded value.
        updateImageQuality(imageQuality)
    }

    override fun syncImageQuality() {
        // Discards an unsaved choice by restoring the value from the last load.
        settingsData?.let {
            imageQuality = it.imageQuality
        }
    }

    override fun showLogoutDialog() {
        mSettingView.showLogoutConfirmation()
    }

    override fun onClearCache() {
        clearGlideCache()
    }

    override fun onClearCacheFinished() {
        mSettingView.showCacheDeletedMessage()
    }

    override fun showCacheSize() {
        mSettingView.openChangeEmail(glideDiskCacheSize)
    }

    override fun reloadAfterLogin(activity: AppCompatActivity) {
        reloadSettings(activity)
    }

    override fun fetchSettings(activity: AppCompatActivity) {
        // Single.zip subscribes to both sources and emits one pair only after both succeed. If
        // either fails, onError receives that failure and nothing is rendered.
        Single.zip(
            mProfileRepository.fetchProfile(),
            getGlideDiskCacheSizeUseCase.execute(),
            PairZipper
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mSettingView.setProgressVisible(true)
            }
            .doFinally {
                mSettingView.setProgressVisible(false)
            }
            .subscribeBy(onSuccess = { (profileResponse, cacheSize) ->

                Timber.d("onSuccess")

                CoinNotifier.notifyCoins(CoinMapper.toCoin(profileResponse.common.receive),
                    activity, false)

                val settingsData = SettingsMapper.map(profileResponse)
                    .copy(glideDiskCacheSize = cacheSize)
                mSettingView.renderSettings(settingsData)
                glideDiskCacheSize = settingsData.glideDiskCacheSize
                imageQuality = settingsData.imageQuality
                this.settingsData = settingsData
            }, onError = {
                Timber.d("onError")

                when (it) {
                    is StatusRuntimeException ->
                        mSettingView.showSettingsLoadError(it)
                    is SessionExpiredException ->
                        loadProfile(activity)
                }
            })
            .addTo(disposables)
    }

    /**
     * Profile-only load. glideDiskCacheSize takes whatever the mapper produced, because no cache
     * size request is made. Errors that are not StatusRuntimeException are only logged, and a
     * further session expiry is not retried.
     */
    private fun loadProfile(activity: AppCompatActivity) {
        mProfileRepository.fetchProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mSettingView.setProgressVisible(true)
            }
            .doFinally {
                mSettingView.setProgressVisible(false)
            }
            .subscribeBy(onSuccess = {

                Timber.d("onSuccess")

                CoinNotifier.notifyCoins(CoinMapper.toCoin(it.common.receive), activity, false)

                val settingsData = SettingsMapper.map(it)
                mSettingView.renderSettings(settingsData)

                glideDiskCacheSize = settingsData.glideDiskCacheSize
                imageQuality = settingsData.imageQuality
                this.settingsData = settingsData
            }, onError = {
                Timber.d("onError")

                (it as? StatusRuntimeException)?.let { e -> mSettingView.showSettingsLoadError(e) }
            })
            .addTo(disposables)
    }

    /**
     * The view's onPresenterResponse receives the repository's result. settingsData is not touched
     * here.
     */
    fun updateImageQuality(imageQuality: ImageQuality) {
        mProfileRepository.updateImageQuality(imageQuality)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mSettingView.setProgressVisible(true)
            }
            .doFinally {
                mSettingView.setProgressVisible(false)
            }
            .subscribe({
                Timber.d("onSuccess")

                mSettingView.onPresenterResponse(it)
            }, {
                Timber.d("onError")

                mSettingView.showImageQualityError(it as StatusRuntimeException)
            })
            .addTo(disposables)
    }

    /**
     * Used after logout and by reloadAfterLogin. It redraws only the account section through
     * renderAccount and leaves the presenter's three state fields unchanged. It also calls
     * onLogoutCompleted in both cases.
     */
    private fun reloadSettings(activity: AppCompatActivity) {
        mProfileRepository.fetchProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mSettingView.setProgressVisible(true)
            }
            .doFinally {
                // Keeps the progress indicator visible for one more second
                Handler().postDelayed({
                    mSettingView.setProgressVisible(false)
                }, 1000)
            }
            .subscribe({
                Timber.d("onSuccess")

                mSettingView.onLogoutCompleted()

                CoinNotifier.notifyCoins(CoinMapper.toCoin(it.common.receive), activity, false)
                val settingsData = SettingsMapper.map(it)
                mSettingView.renderAccount(settingsData)
            }, {
                Timber.d("onError")

                (it as? StatusRuntimeException)?.let { e -> mSettingView.showEmailLoadError(e) }
            })
            .addTo(disposables)
    }

    /**
     * The reload starts only from the success branch, so a failed logout leaves the shown account
     * as it was.
     */
    override fun logout(activity: AppCompatActivity) {
        mLegacyUserRepository.logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mSettingView.setProgressVisible(true)
            }
            .doFinally {
                mSettingView.setProgressVisible(false)
            }
            .subscribe({
                Timber.d("logout onSuccess:")

                reloadSettings(activity)
            }, {
                Timber.d("callForgotPasswordApi onError: " + it.message)

                mSettingView.showLogoutError(it as StatusRuntimeException)
            })
            .addTo(disposables)
    }

    /**
     * On completion, fetchSettings runs again so the new cache size is rendered, and then the view
     * is told the clear finished. Failures go to ErrorLogger.
     */
    private fun clearGlideCache() {
        clearGlideCacheUseCase.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                mSettingView.setProgressVisible(true)
            }
            .doFinally {
                mSettingView.setProgressVisible(false)
            }
            .subscribeBy(onComplete = {
                Timber.d("deleteGlideDiskCache")

                fetchSettings(mSettingView as LegacySettingsActivity)
                mSettingView.onCacheCleared()
            }, onError = ErrorLogger)
            .addTo(disposables)
    }

    // Pairs the profile response with the current cache size
    private object PairZipper : BiFunction<ProfileResponse, String, Pair<ProfileResponse, String>> {
        /**
         * The pair order matches the destructuring (profileResponse, cacheSize) in fetchSettings.
         */
        override fun apply(
            profileResponse: ProfileResponse,
            glideDiskCacheSize: String
        ): Pair<ProfileResponse, String> {
            return profileResponse to glideDiskCacheSize
        }
    }

    /**
     * Logs every failure with the same fixed text and drops the throwable. It is used where a
     * failure needs no view feedback.
     */
    private object ErrorLogger : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            Timber.d("onError")
        }
    }
}
