package flags

/** The first-launch tutorial's progress in this run: whether its intro page has been shown. */
object TutorialFlags {
    @Volatile
    private var introShown = false

    fun markIntroShown() {
        introShown = true
    }

    fun shouldShowIntro() = !introShown
}
