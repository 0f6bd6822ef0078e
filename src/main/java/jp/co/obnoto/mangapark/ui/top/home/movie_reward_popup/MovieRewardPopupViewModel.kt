/*
 * Records a movie reward popup screen view each time the lifecycle owner it observes resumes, so
 * it must be added as that owner's observer.
 */
package jp.co.obnoto.mangapark.ui.top.home.movie_reward_popup

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import tracking.Tracker
import tracking.track

class MovieRewardPopupViewModel(
    private val tracker: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        tracker.track(Tracker.Screen.MOVIE_REWARD_POPUP)
    }
}
