/*
 * Wraps the viewer-close answer's popup. hasPopup is false only when the popup type is NONE; every
 * other type counts as a popup.
 */
package jp.co.obnoto.mangapark.data.model.view

import com.mangapark.viewer.Viewer.CloseResponse

/** The answer to closing the viewer: the popup the server names, if any. */
data class ViewerCloseResponse(val popup: CloseResponse.Popup) {
    val hasPopup: Boolean
        get() = popup.popupType != CloseResponse.Popup.PopupType.NONE
}
