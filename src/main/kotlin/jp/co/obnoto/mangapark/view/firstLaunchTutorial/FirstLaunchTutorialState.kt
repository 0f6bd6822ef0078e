/*
 * The two tutorial pages; the intro page replaces itself when it sees Complete.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

/** The tutorial's page (FirstLaunchTutorialViewModel.state). */
sealed class FirstLaunchTutorialState {
    object Intro : FirstLaunchTutorialState()
    object Complete : FirstLaunchTutorialState()
}
