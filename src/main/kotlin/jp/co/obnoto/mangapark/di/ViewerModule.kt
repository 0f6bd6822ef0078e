/*
 * Wires the manga viewer, the comment screen and the challenge list. The viewer and comment
 * Activities each get a per-Activity module in their subcomponent, while the challenge-list and
 * viewer view models go into the shared map. The providers here build their repositories fresh
 * from ApiClient rather than taking bound ones. So a repository is shared only among the use cases
 * inside one view model, never between two view models.
 */
package jp.co.obnoto.mangapark.di

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import jp.co.obnoto.mangapark.ui.challenge.list.GetChallengeListUseCase
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.ChallengeRepository
import jp.co.obnoto.mangapark.ui.challenge.list.ChallengeListDialog
import jp.co.obnoto.mangapark.ui.challenge.list.ChallengeListViewModel
import jp.co.obnoto.mangapark.ui.challenge.list.ReceiveChallengeIncentiveUseCase
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.domain.repository.ViewerRepository
import jp.co.obnoto.mangapark.domain.repository.VoteRepository
import jp.co.obnoto.mangapark.domain.usecase.FindLastReadPageNumberUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetComicViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetLabViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetMagazineViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetMangaViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.repository.MovieRewardRepository
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import jp.co.obnoto.mangapark.domain.repository.LegacyCommentRepository
import jp.co.obnoto.mangapark.view.manga.comment.LegacyMangaCommentActivity
import jp.co.obnoto.mangapark.view.manga.comment.LegacyMangaCommentPresenter
import jp.co.obnoto.mangapark.view.manga.comment.MangaCommentPresenter
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import reward.GetRewardUseCase
import review.SaveViewerViewingDaysUseCase
import review.ShouldInAppReviewUseCase
import tracking.Tracker
import viewer.ClearLastReadPageNumberUseCase
import viewer.SaveLastReadPageNumberUseCase

/** The viewer: its view model and the data it reads (the API and the stored last read pages); the challenge list it opens. */
@Module
abstract class ViewerModule {

    @ContributesAndroidInjector(modules = [MangaViewerActivityModule::class])
    abstract fun mangaViewerActivity(): MangaViewerActivity

    @ContributesAndroidInjector(modules = [MangaCommentActivityModule::class])
    abstract fun legacyMangaCommentActivity(): LegacyMangaCommentActivity

    @ContributesAndroidInjector
    abstract fun challengeListDialog(): ChallengeListDialog

    companion object {
        /**
         * The let keeps one ChallengeRepository for both challenge use cases of this view model.
         */
        @Provides
        @IntoMap
        @ViewModelKey(ChallengeListViewModel::class)
        fun challengeListViewModel(tracker: Tracker, apiClient: ApiClient): ViewModel = ChallengeRepository(apiClient).let {
            ChallengeListViewModel(GetChallengeListUseCase(it), ReceiveChallengeIncentiveUseCase(it), tracker)
        }

        @Provides
        @IntoMap
        @ViewModelKey(MangaViewerViewModel::class)
        fun mangaViewerViewModel(tracker: Tracker, apiClient: ApiClient, preferences: SharedPreferences): ViewModel =
            create(tracker, apiClient, preferences)

        /** The view model over [apiClient] and [preferences], as the graph makes it. */
        fun create(tracker: Tracker, apiClient: ApiClient, preferences: SharedPreferences): MangaViewerViewModel {
            // One ViewerRepository goes to the view model directly and to the four view-data use
            // cases, so they all read through the same instance.
            val viewer = ViewerRepository(apiClient)
            // A different ChallengeRepository from the one challengeListViewModel builds; the two
            // challenge use cases below share it.
            val challenges = ChallengeRepository(apiClient)
            // The arguments are positional and must follow MangaViewerViewModel's constructor
            // order. LegacyMangaRepository is made new here, not taken from the singleton in
            // TopShellModule. The last-read, viewing-days and ShouldInAppReviewUseCase use cases
            // all work on the same preferences.
            return MangaViewerViewModel(
                tracker,
                viewer,
                BookmarkRepository(apiClient),
                VoteRepository(apiClient),
                GetRewardUseCase(LegacyMangaRepository(apiClient)),
                GetMangaViewerViewDataUseCase(viewer),
                GetComicViewerViewDataUseCase(viewer),
                GetMagazineViewerViewDataUseCase(viewer),
                GetLabViewerViewDataUseCase(viewer),
                SaveLastReadPageNumberUseCase(preferences),
                FindLastReadPageNumberUseCase(preferences),
                ClearLastReadPageNumberUseCase(preferences),
                SaveViewerViewingDaysUseCase(preferences),
                ShouldInAppReviewUseCase(preferences),
                GetChallengeListUseCase(challenges),
                ReceiveChallengeIncentiveUseCase(challenges)
            )
        }
    }
}

/** The reward movie player, made for the viewer Activity that shows it. */
@Module
class MangaViewerActivityModule {
    /**
     * Same construction as the top shell's MovieRewardManager, but tied to the MangaViewerActivity
     * being injected and living only in its subcomponent.
     */
    @Provides
    fun movieRewardManager(activity: MangaViewerActivity, repository: MovieRewardRepository, tracker: Tracker) =
        MovieRewardManager(activity, repository, tracker)
}

/** The title comment screen's presenter, made for the Activity it drives. */
@Module
class MangaCommentActivityModule {
    /**
     * Each injection makes a new LegacyCommentRepository, so every presenter gets its own.
     */
    @Provides
    fun presenter(activity: LegacyMangaCommentActivity, apiClient: ApiClient): MangaCommentPresenter =
        LegacyMangaCommentPresenter(activity, LegacyCommentRepository(apiClient))
}
