/*
 * Mirrors the close response's popup types in an app enum, so callers need not depend on the proto
 * type.
 */
package popup

import com.mangapark.viewer.Viewer.CloseResponse

/** The popup the viewer shows when it is closed (data/model/view/ViewerClosePopup). */
object ViewerPopup {
    enum class PopupType {
        NONE,
        CHALLENGE,
        TITLE,
        PROFILE,
        REVIEW;

        /**
         * from matches by constant name. A proto value with no same-named constant here maps to
         * NONE.
         */
        companion object {
            /** The popup type of a close response; an unknown type is NONE. */
            @JvmStatic
            fun from(type: CloseResponse.Popup.PopupType): PopupType =
                values().firstOrNull { it.name == type.name } ?: NONE
        }
    }
}
