/*
 * Backs the inquiry screen by publishing one-shot contact events through a LiveData the screen
 * observes, and by sending an inquiry analytics event. Each event either carries a URL to open or
 * is a Reset. openContact first fetches the user code in a coroutine, while the general inquiry
 * action posts its fixed URL at once.
 */
package jp.co.obnoto.mangapark.ui.inquiry.top

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.GetUserCodeUseCase
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.track
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.getOrNull

class InquiryTopViewModel(
    private val getUserCodeUseCase: GetUserCodeUseCase,
    private val tracker2: Tracker
) : ViewModel() {
    private val mutableState = MutableLiveData<SpecialEvent<ContactEvent>>()
    val state: LiveData<SpecialEvent<ContactEvent>> = mutableState

    fun trackEvent() {
        tracker2.track(AnalyticsEvent.Inquiry)
    }

    fun openContact() {
        viewModelScope.launch {
            // If the user code call yields no value, the coroutine ends without posting anything,
            // so the screen gets no event.
            val userCode = getUserCodeUseCase().getOrNull() ?: return@launch
            mutableState.value = SpecialEvent(ContactEvent.OpenUrl("https://ow.skyflag.jp/ad/p/ow/contact?_owp=YOUR_OWP_ID&noback=1&suid=$userCode"))
        }
    }

    fun onClickGeneralInquiry() {
        mutableState.value = SpecialEvent(ContactEvent.OpenUrl(GENERAL_INQUIRY_URL))
    }

    fun reset() {
        mutableState.value = SpecialEvent(ContactEvent.Reset)
    }

    companion object {
        const val GENERAL_INQUIRY_URL = "https://service.example/webview/inquiry"
    }
}
