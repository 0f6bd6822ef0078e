/*
 * Wraps the server key that names a list of recommended titles; data-class equality compares only
 * that key string.
 */
package tutorial

/** Which list of recommended titles to load: the server's key for it. */
data class TitleSelection(val target: String) {
    companion object {
        /** The titles shown at the end of the first-launch tutorial. */
        val FIRST_LAUNCH = TitleSelection("first_launch")
    }
}
