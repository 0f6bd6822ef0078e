package entry

/** Where a title screen was opened from ("previous" in its saved state). */
enum class TitleEntryPoint {
    TUTORIAL,
    ELSE
}
