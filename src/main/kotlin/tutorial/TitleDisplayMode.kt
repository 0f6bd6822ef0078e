/*
 * Two plain constants, carrying no data, that choose how a title list is shown.
 */
package tutorial

/** How a title list is shown: as usual, or at the first-launch tutorial's end. */
enum class TitleDisplayMode {
    NORMAL,
    TUTORIAL
}
