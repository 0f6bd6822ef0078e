/*
 * Calls open only when both the id and the name are non-null; otherwise nothing happens.
 */
package navigation

/** Opens a title's detail once both its id and name are known. */
object TitleNavigator {
    fun show(titleId: Int?, titleName: String?, open: (Int, String) -> Unit) {
        if (titleId != null && titleName != null) open(titleId, titleName)
    }
}
