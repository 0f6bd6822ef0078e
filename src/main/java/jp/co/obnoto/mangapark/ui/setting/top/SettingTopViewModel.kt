/*
 * Drives a settings top screen through one state flow holding version name, cache size, profile,
 * unread flag, load status, error and several dialog states, plus a shared flow of one-shot
 * events. Profile loading, image-quality updates, cache clearing and logout run in viewModelScope
 * and write their results back through _uiState.update. Each dialog is shown by storing a state
 * object whose button callbacks set that same field back to null, so the view closes a dialog when
 * it sees the null. Logout and image-quality failures become an error dialog whose positive button
 * runs the error's stored retry action.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import android.app.Activity
import android.content.DialogInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.Tracker
import config.BuildConfig
import auth.LogoutUseCase
import information.GetHasUnreadInformationUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.data.model.ImageQuality
import setting.ClearImageCacheUseCase
import setting.GetImageCacheSizeUseCase
import setting.GetProfileIndexUseCase
import setting.UpdateImageQualityUseCase
import uistate.ConfirmDialogState
import uistate.ErrorDialogState
import uistate.ImageQualityDialogState
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.valueOrNull

/**
 * All data access goes through the injected use cases and tracker; the cache-size use case is also
 * called once, synchronously, while the class is being constructed.
 */
class SettingTopViewModel(
    private val getProfileIndexUseCase: GetProfileIndexUseCase,
    private val updateImageQualityUseCase: UpdateImageQualityUseCase,
    private val logoutUseCase: LogoutUseCase,
    private val getHasUnreadInformationUseCase: GetHasUnreadInformationUseCase,
    private val buildConfig: BuildConfig,
    private val clearImageCacheUseCase: ClearImageCacheUseCase,
    private val getImageCacheSizeUseCase: GetImageCacheSizeUseCase,
    private val tracker: Tracker
) : ViewModel() {

    /**
     * The initial state is built eagerly: the version comes from buildConfig, and a failed or null
     * cache-size read falls back to an empty value through orEmpty.
     */
    private val _uiState = MutableStateFlow(
        value = SettingTopUiState(
            versionName = buildConfig.versionName,
            cacheSize = getImageCacheSizeUseCase.execute().valueOrNull.orEmpty()
        )
    )
    val uiStateFlow: StateFlow<SettingTopUiState> = _uiState.asStateFlow()

    /**
     * With the default of no replay and no buffer, an event emitted while nothing collects
     * eventFlow is not kept for later collectors.
     */
    private val _eventChannel = MutableSharedFlow<SettingTopEvent>()
    val eventFlow = _eventChannel.asSharedFlow()

    fun uiState(): StateFlow<SettingTopUiState> = uiStateFlow

    /**
     * Each resume also reloads the profile, because trackScreenView calls loadProfile.
     */
    fun onResume() = trackScreenView()

    fun openImageQuality() = onImageQualityClick()

    /**
     * Only opens the confirmation dialog; the cache is cleared from that dialog's positive button.
     */
    fun deleteCache() = showClearCacheDialog()

    fun retry() = reload()

    /** A screen started for its result (close account) that ends OK has changed the account. */
    fun onActivityResult(resultCode: Int) {
        // Any other result code leaves the state untouched.
        if (resultCode == Activity.RESULT_OK) reload()
    }

    /**
     * Sets Idle before the request so the view can show loading, and sets Loaded in both branches
     * when it ends.
     */
    private fun loadProfile() {
        viewModelScope.launch {
            _uiState.update { it.copy(loadStatus = LoadStatus.Idle) }

            when (val result = getProfileIndexUseCase.execute()) {
                is ApiResult.ApiResultSuccess -> {
                    // The unread flag is fetched only after the profile succeeds; a failed or null
                    // result counts as false.
                    val hasUnreadInformation =
                        getHasUnreadInformationUseCase.execute().valueOrNull ?: false
                    _uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            profile = result.value,
                            hasUnreadInformation = hasUnreadInformation
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    // On failure the previous profile is kept and only the error is stored.
                    _uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs synchronously; unlike the constructor, a failed read keeps the size already shown
     * instead of falling back to empty.
     */
    private fun refreshCacheSize() {
        _uiState.update {
            it.copy(
                cacheSize = getImageCacheSizeUseCase.execute().valueOrNull ?: it.cacheSize
            )
        }
    }

    /**
     * Clears first and then re-reads the size, so the displayed size reflects the emptied cache; a
     * completion dialog follows.
     */
    fun clearImageCache() {
        viewModelScope.launch {
            clearImageCacheUseCase.execute()
            refreshCacheSize()

            // Both buttons of the completion dialog only dismiss it.
            _uiState.update {
                it.copy(
                    cacheClearedDialogState = ConfirmDialogState(
                        onPositiveButtonClick = {
                            _uiState.update {
                                it.copy(
                                    cacheClearedDialogState = null
                                )
                            }
                        },
                        onNegativeButtonClick = {
                            _uiState.update {
                                it.copy(
                                    cacheClearedDialogState = null
                                )
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * The positive button calls logout, which only launches a coroutine, so this dialog is closed
     * before the logout result arrives.
     */
    fun showLogoutDialog() {
        _uiState.update {
            it.copy(
                logoutDialogState = ConfirmDialogState(
                    onPositiveButtonClick = {
                        logout()
                        _uiState.update {
                            it.copy(
                                logoutDialogState = null
                            )
                        }
                    },
                    onNegativeButtonClick = {
                        _uiState.update {
                            it.copy(
                                logoutDialogState = null
                            )
                        }
                    }
                )
            )
        }
    }

    /**
     * Only the positive button opens the completion dialog; any other button value is ignored.
     */
    fun onDialogButtonClick(which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            _uiState.update {
                it.copy(
                    completionDialogState = ConfirmDialogState(
                        onPositiveButtonClick = {
                            _uiState.update {
                                it.copy(
                                    completionDialogState = null
                                )
                            }
                        },
                        onNegativeButtonClick = {
                            _uiState.update {
                                it.copy(
                                    completionDialogState = null
                                )
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * Does nothing while the profile is not loaded or has no image quality, so the dialog always
     * opens with a known current value.
     */
    fun onImageQualityClick() {
        _uiState.value.profile?.let { profile ->
            profile.imageQuality?.let { imageQuality ->
                _uiState.update {
                    it.copy(
                        imageQualityDialogState = ImageQualityDialogState(
                            currentImageQuality = imageQuality,
                            onPositiveButtonClick = { newImageQuality ->
                                _uiState.update {
                                    // The dialog is closed before the update request starts, so a
                                    // later error dialog is never shown on top of it.
                                    it.copy(
                                        imageQualityDialogState = null
                                    )
                                }
                                updateImageQuality(newImageQuality)
                            },
                            onNegativeButtonClick = {
                                _uiState.update {
                                    it.copy(
                                        imageQualityDialogState = null
                                    )
                                }
                            }
                        )
                    )
                }
            }
        }
    }

    /**
     * The confirmation is closed before clearImageCache runs, so the completion dialog it shows
     * replaces this one.
     */
    fun showClearCacheDialog() {
        _uiState.update {
            it.copy(
                clearCacheDialogState = ConfirmDialogState(
                    onPositiveButtonClick = {
                        _uiState.update {
                            it.copy(
                                clearCacheDialogState = null
                            )
                        }
                        clearImageCache()
                    },
                    onNegativeButtonClick = {
                        _uiState.update {
                            it.copy(
                                clearCacheDialogState = null
                            )
                        }
                    }
                )
            )
        }
    }

    /**
     * On success only an event is emitted; the view decides what happens after logout.
     */
    fun logout() {
        viewModelScope.launch {
            when (val result = logoutUseCase.execute()) {
                is ApiResult.ApiResultSuccess -> {
                    _eventChannel.emit(SettingTopEvent.LoggedOut)
                }
                is ApiResult.ApiResultFailure -> {
                    // The retry reopens the logout confirmation instead of calling logout
                    // directly, so the user must confirm again.
                    val apiError = result.error
                    apiError.retryAction = {
                        showLogoutDialog()
                    }
                    // The positive button runs the retry before clearing errorDialogState; the
                    // negative button only dismisses.
                    _uiState.update {
                        it.copy(
                            errorDialogState = ErrorDialogState(
                                error = apiError,
                                onPositiveButtonClick = {
                                    apiError.retryAction?.let { it() }
                                    _uiState.update {
                                        it.copy(
                                            errorDialogState = null
                                        )
                                    }
                                },
                                onNegativeButtonClick = {
                                    _uiState.update {
                                        it.copy(
                                            errorDialogState = null
                                        )
                                    }
                                }
                            )
                        )
                    }
                }
            }
            // Runs after either branch, so the profile and cache size are re-read after success as
            // well as failure; it clears error but not errorDialogState, so the error dialog stays
            // up.
            reload()
        }
    }

    /**
     * Clears the previous error so a failed load can be retried from a clean state.
     */
    fun reload() {
        _uiState.update {
            it.copy(
                error = null
            )
        }
        // loadProfile only launches a coroutine, so refreshCacheSize below does not wait for the
        // profile to load.
        loadProfile()
        refreshCacheSize()
    }

    /**
     * Unlike reload, this keeps any stored error and does not refresh the cache size.
     */
    fun trackScreenView() {
        tracker.trackScreenView(screen = Tracker.Screen.SETTINGS_TOP)
        loadProfile()
    }

    /**
     * Sets Idle while the request runs and Loaded once it ends, in both branches.
     */
    fun updateImageQuality(imageQuality: ImageQuality) {
        viewModelScope.launch {
            _uiState.update { it.copy(loadStatus = LoadStatus.Idle) }

            when (val result = updateImageQualityUseCase.execute(imageQuality = imageQuality)) {
                is ApiResult.ApiResultSuccess -> {
                    // プロフィールの画像品質を更新
                    val profile = _uiState.value.profile
                    // The new quality is copied into the local profile instead of fetching the
                    // profile again; a null profile stays null.
                    val updatedProfile = profile?.copy(imageQuality = imageQuality)

                    _uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            profile = updatedProfile
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    val apiError = result.error
                    // The retry repeats the same request with the same quality value, and it runs
                    // from the error dialog's positive button before that dialog is cleared.
                    apiError.retryAction = {
                        updateImageQuality(imageQuality)
                    }
                    _uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            errorDialogState = ErrorDialogState(
                                error = apiError,
                                onPositiveButtonClick = {
                                    apiError.retryAction?.let { it() }
                                    _uiState.update {
                                        it.copy(
                                            errorDialogState = null
                                        )
                                    }
                                },
                                onNegativeButtonClick = {
                                    _uiState.update {
                                        it.copy(
                                            errorDialogState = null
                                        )
                                    }
                                }
                            )
                        )
                    }
                }
            }
        }
    }
}
