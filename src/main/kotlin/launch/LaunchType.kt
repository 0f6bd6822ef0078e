/*
 * Names how the app was opened; a dynamic link is the only kind listed.
 */
package launch

/** How the app was opened, handed to the top screen as the "LaunchType" extra. */
enum class LaunchType {
    FIREBASE_DYNAMIC_LINKS
}
