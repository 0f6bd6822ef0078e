/*
 * The inquiry top's one-shot events: a URL to open, or Reset once it has been opened.
 */
package jp.co.obnoto.mangapark.ui.inquiry.top

/** What the inquiry top asks its host to do: open an inquiry page, or nothing (after [InquiryTopViewModel.reset]). */
sealed class ContactEvent {
    data class OpenUrl(val url: String) : ContactEvent()
    object Reset : ContactEvent()
}
