/*
 * The three taps a tutorial page can report; none of them carries data.
 */
package jp.co.obnoto.mangapark.ui.first_launch_tutorial

/** A tap on a tutorial page (FirstLaunchTutorialViewModel.command). */
sealed class TutorialCommand {
    object Next : TutorialCommand()
    object Skip : TutorialCommand()
    object Finish : TutorialCommand()
}
