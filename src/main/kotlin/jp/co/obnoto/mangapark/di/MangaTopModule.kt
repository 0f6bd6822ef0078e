/*
 * Makes the manga top and series page fragments injectable through generated subcomponents, with
 * no bindings of its own.
 */
package jp.co.obnoto.mangapark.di

import dagger.Module
import dagger.android.ContributesAndroidInjector
import jp.co.obnoto.mangapark.view.manga.series.MangaSeriesPageFragment
import jp.co.obnoto.mangapark.view.manga.top.LegacyMangaTopFragment

/** The top shell's manga top, series and store pages. */
@Module
abstract class MangaTopModule {
    @ContributesAndroidInjector
    abstract fun legacyMangaTopFragment(): LegacyMangaTopFragment

    @ContributesAndroidInjector
    abstract fun mangaSeriesPageFragment(): MangaSeriesPageFragment
}
