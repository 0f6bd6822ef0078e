/*
 * Drives the profile registration screen. On creation it fetches the profile index into a
 * ProfileUiState StateFlow, and the screen then edits sex, age and tag selection in that state.
 * Submitting sends the edited values through the update use case. Submission results and other
 * one-off notices go out as SpecialEvent-wrapped ProfileMessage values on LiveData, while load
 * progress stays in the state's loadStatus. Profile analytics are sent through tracker2 only after
 * a successful submission.
 */
package jp.co.obnoto.mangapark.ui.setting.registration.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.ProfileEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import qd.Age
import qd.Sex
import sj.GetProfileIndexUseCase
import sj.UpdateProfileUseCase
import wh.ProfileUiState
import jp.co.obnoto.mangapark.core.common.ApiResult

class RegistrationProfileViewModel constructor(
    private val getProfileIndexUseCase: GetProfileIndexUseCase,
    private val updateProfileUseCase: UpdateProfileUseCase,
    private val tracker2: Tracker
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(ProfileUiState())
    val uiState = mutableUiState.asStateFlow()

    private val mutableEvents = MutableLiveData<SpecialEvent<ProfileMessage>>()
    val events: LiveData<SpecialEvent<ProfileMessage>> = mutableEvents

    init {
        loadProfileIndex()
    }

    /**
     * Sets loadStatus to Idle before the request and to Loaded once it returns either way; on
     * failure only the error is stored, and the other fields keep their earlier values.
     */
    private fun loadProfileIndex() {
        mutableUiState.update { it.copy(loadStatus = LoadStatus.Idle) }

        viewModelScope.launch {
            when (val result = getProfileIndexUseCase.execute()) {
                is ApiResult.ApiResultSuccess -> {
                    val profile = result.value
                    mutableUiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            tags = profile.tags,
                            sex = profile.sex,
                            age = profile.age,
                            isRegistered = profile.isRegistered
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    mutableUiState.update {
                        it.copy(loadStatus = LoadStatus.Loaded, error = result.value)
                    }
                }
            }
        }
    }

    /**
     * Maps the enums to analytics values, then sends one Sex event and one Age event. Sexes other
     * than MALE and FEMALE become an empty string and unlisted ages become 0; for example,
     * TWENTIES_LATER is sent as 25.
     */
    private fun trackProfile(sex: Sex, age: Age) {
        val trackSex = when (sex) {
            Sex.MALE -> {
                "male"
            }
            Sex.FEMALE -> {
                "female"
            }
            else -> {
                ""
            }
        }

        val trackAge = when (age) {
            Age.TEENS -> {
                10
            }
            Age.TWENTIES_EARLY -> {
                20
            }
            Age.TWENTIES_LATER -> {
                25
            }
            Age.THIRTIES_EARLY -> {
                30
            }
            Age.THIRTIES_LATER -> {
                35
            }
            Age.FORTIES -> {
                40
            }
            else -> {
                0
            }
        }

        tracker2.track(ProfileEvent.Sex(trackSex))
        tracker2.track(ProfileEvent.Age(trackAge))
    }

    fun setAge(age: Age) {
        mutableUiState.update { it.copy(age = age) }
    }

    /**
     * Clears the stored error first so that the reload starts without the previous failure.
     */
    fun resetProfile() {
        mutableUiState.update { it.copy(error = null) }
        loadProfileIndex()
    }

    fun trackSkip() {
        tracker2.trackAnalytics(AnalyticsEvent.Skip)
    }

    /**
     * postValue can be called from any thread, and the value reaches observers later on the main
     * thread.
     */
    fun emitDefaultEvent() {
        mutableEvents.postValue(SpecialEvent(ProfileMessage.Default))
    }

    fun submitProfile() {
        mutableUiState.update { it.copy(loadStatus = LoadStatus.Idle) }

        viewModelScope.launch {
            // Sex, age and tags are read from the current state inside the coroutine, and only the
            // tags marked as selected are sent.
            val tags = mutableUiState.value.tags.filter { it.isSelected }
            val result = updateProfileUseCase.execute(mutableUiState.value.sex, mutableUiState.value.age, tags)
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    mutableEvents.postValue(
                        SpecialEvent(
                            ProfileMessage.Resource(R.string.registration_profile_complete)
                        )
                    )
                    trackProfile(mutableUiState.value.sex, mutableUiState.value.age)
                }
                is ApiResult.ApiResultFailure -> {
                    // Hands the failure a lambda that runs the whole submission again, then posts
                    // the error as a message.
                    result.value.retry { submitProfile() }
                    mutableEvents.postValue(SpecialEvent(ProfileMessage.Error(result.value)))
                }
            }

            // Runs after both branches, so loadStatus returns to Loaded whether the update
            // succeeded or failed.
            mutableUiState.update { it.copy(loadStatus = LoadStatus.Loaded) }
        }
    }

    fun setSex(sex: Sex) {
        mutableUiState.update { it.copy(sex = sex) }
    }

    /**
     * Replaces every item whose inner tag id equals the given tag's id with a copy carrying the
     * new flag; if no id matches, the list content stays the same.
     */
    fun setTagSelected(tag: TagItem, selected: Boolean) {
        mutableUiState.update {
            val tags = it.tags.map { item ->
                if (item.tag.id == tag.tag.id) {
                    item.copy(isSelected = selected)
                } else {
                    item
                }
            }
            it.copy(tags = tags)
        }
    }
}
