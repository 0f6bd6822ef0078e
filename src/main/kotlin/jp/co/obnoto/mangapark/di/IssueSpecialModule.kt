/*
 * Wires the magazine issue fragments and the special page into Dagger. Both issue view models are
 * built over one singleton IssueRepository. LegacyMangaSpecialActivity's subcomponent also
 * installs SpecialPresenterModule, which hands that Activity a presenter tied to its lifecycle.
 */
package jp.co.obnoto.mangapark.di

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import jp.co.obnoto.mangapark.core.usecase.issue.GetIssueUseCase
import jp.co.obnoto.mangapark.core.usecase.issue.PurchaseIssueUseCase
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.IssueRepository
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.SpecialRepository
import jp.co.obnoto.mangapark.domain.usecase.magazine.GetMagazineIndexUseCase
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailFragment
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailViewModel
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListFragment
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListViewModel
import jp.co.obnoto.mangapark.view.manga.special.LegacyMangaSpecialActivity
import jp.co.obnoto.mangapark.view.manga.special.MangaSpecialPresenter
import jp.co.obnoto.mangapark.view.manga.special.MangaSpecialPresenter2
import javax.inject.Singleton
import tracking.Tracker

/** Magazine issues (list, detail, buying) and special feature pages. */
@Module
abstract class IssueSpecialModule {
    @ContributesAndroidInjector
    abstract fun issueListFragment(): IssueListFragment

    @ContributesAndroidInjector
    abstract fun issueDetailFragment(): IssueDetailFragment

    /**
     * SpecialPresenterModule is installed only here, so MangaSpecialPresenter2 resolves only in
     * this Activity's graph. dagger-android binds the Activity instance being injected there, and
     * that instance is what the presenter provider receives.
     */
    @ContributesAndroidInjector(modules = [SpecialPresenterModule::class])
    abstract fun mangaSpecialActivity(): LegacyMangaSpecialActivity

    companion object {
        @Provides
        @Singleton
        fun issueRepository(apiClient: ApiClient) = IssueRepository(apiClient)

        @Provides
        @IntoMap
        @ViewModelKey(IssueListViewModel::class)
        fun issueListViewModel(repository: IssueRepository, tracker: Tracker): ViewModel =
            IssueListViewModel(GetMagazineIndexUseCase(repository), tracker)

        /**
         * GetIssueUseCase and PurchaseIssueUseCase are made per view model but share the singleton
         * IssueRepository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(IssueDetailViewModel::class)
        fun issueDetailViewModel(repository: IssueRepository, tracker: Tracker): ViewModel =
            IssueDetailViewModel(GetIssueUseCase(repository), tracker, PurchaseIssueUseCase(repository))
    }
}

/** The special page's presenter, observing the page's lifecycle. */
@Module
class SpecialPresenterModule {
    /**
     * Each call builds new SpecialRepository and BookmarkRepository objects rather than shared
     * ones. The presenter is added as an observer before it is returned, so the lifecycle brings
     * it up to its current state at once. Requesting MangaSpecialPresenter2 twice registers two
     * presenters.
     */
    @Provides
    fun presenter(activity: LegacyMangaSpecialActivity, apiClient: ApiClient): MangaSpecialPresenter2 =
        MangaSpecialPresenter(activity, SpecialRepository(apiClient), BookmarkRepository(apiClient))
            .also { activity.lifecycle.addObserver(it) }
}
