package jp.co.obnoto.mangapark.util.movie_reward

// Stand-in for the Unity Ads rewarded-video network (an ad service that is not rebuilt): it has
// no movie to play, so every load ends with NoFillException and no reward is ever earned.

import android.app.Activity
import io.reactivex.Observable
import jp.co.obnoto.mangapark.data.model.AdRewardItem
import jp.co.obnoto.mangapark.domain.repository.MovieRewardRepository

class UnityMovieRewardAdLoader(
    private val item: AdRewardItem.UnityAdRewardItem,
    private val repository: MovieRewardRepository?
) : MovieRewardAdLoader() {

    override val tag: String = "Unity"

    override fun loadAndSubscribe(): Observable<Event> =
        Observable.error(NoFillException(item.placementId))

    class NoFillException(placementId: String) : Exception("no ad for $placementId")

    companion object {
        fun initialize(activity: Activity) {}
    }
}
