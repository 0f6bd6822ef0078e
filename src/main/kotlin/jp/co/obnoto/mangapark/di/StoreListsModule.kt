package jp.co.obnoto.mangapark.di

import dagger.Module
import dagger.android.ContributesAndroidInjector
import jp.co.obnoto.mangapark.ui.store.list.StoreListActivity
import jp.co.obnoto.mangapark.ui.store.list.author.AuthorListFragment
import jp.co.obnoto.mangapark.ui.store.list.issue.IssueListFragment
import jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle.PublishedMagazineTitleFragment
import jp.co.obnoto.mangapark.ui.store.list.ranking.RankingListFragment
import jp.co.obnoto.mangapark.ui.store.list.title.TitleListFragment
import jp.co.obnoto.mangapark.ui.store.list.volume.VolumeListFragment

/** The store lists: StoreListActivity, its six list fragments, their view models and data. */
@Module
abstract class StoreListsModule {
    @ContributesAndroidInjector
    abstract fun storeListActivity(): StoreListActivity

    @ContributesAndroidInjector
    abstract fun storeRankingListFragment(): RankingListFragment

    @ContributesAndroidInjector
    abstract fun storeTitleListFragment(): TitleListFragment

    @ContributesAndroidInjector
    abstract fun storeIssueListFragment(): IssueListFragment

    @ContributesAndroidInjector
    abstract fun storeVolumeListFragment(): VolumeListFragment

    @ContributesAndroidInjector
    abstract fun storeAuthorListFragment(): AuthorListFragment

    @ContributesAndroidInjector
    abstract fun storePublishedMagazineTitleFragment(): PublishedMagazineTitleFragment
}
