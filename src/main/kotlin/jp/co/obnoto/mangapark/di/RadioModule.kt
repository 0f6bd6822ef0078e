/*
 * Makes the radio, gravure, lab list and chapter comment screens injectable and supplies their
 * data. Each legacy Activity gets a subcomponent with a per-screen module, which builds a
 * presenter from the Activity instance dagger-android binds plus a singleton repository from the
 * companion. The radio player's two view models go into the view-model map. One is built from
 * RadioRepository use cases; the other holds a playback service connection.
 */
package jp.co.obnoto.mangapark.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.ui.radio.player.ViewerUseCase
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerServiceConnection
import jp.co.obnoto.mangapark.ui.comment.chapter.ChapterCommentActivity
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerFragment
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerServiceViewModel
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerViewModel
import jp.co.obnoto.mangapark.ui.radio.player.DramaResponseUseCase
import jp.co.obnoto.mangapark.ui.radio.player.RadioResponseUseCase
import tracking.Tracker
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.repository.grpc.GravureRepository
import jp.co.obnoto.mangapark.repository.grpc.LegacyLabRepository
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailActivity
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailPresenter
import jp.co.obnoto.mangapark.view.lab.title_list.LabTitleListActivity
import jp.co.obnoto.mangapark.view.lab.title_list.LabTitleListPresenter
import jp.co.obnoto.mangapark.view.lab.title_list.LabTitlePresenter
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.LegacySeiyuRadioDetailActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.SeiyuRadioDetailPresenter
import jp.co.obnoto.mangapark.view.seiyu_radio.search_result.LegacySeiyuRadioSearchResultActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.search_result.SearchResultPresenter
import javax.inject.Singleton

/** Seiyu radio and voice drama, gravure detail and lab lists: their screens and data. */
@Module
abstract class RadioModule {

    @ContributesAndroidInjector(modules = [GravureDetailModule::class])
    abstract fun gravureDetailActivity(): LegacyGravureDetailActivity

    @ContributesAndroidInjector(modules = [SeiyuRadioDetailModule::class])
    abstract fun seiyuRadioDetailActivity(): LegacySeiyuRadioDetailActivity

    @ContributesAndroidInjector(modules = [SeiyuRadioSearchResultModule::class])
    abstract fun seiyuRadioSearchResultActivity(): LegacySeiyuRadioSearchResultActivity

    @ContributesAndroidInjector
    abstract fun radioPlayerFragment(): RadioPlayerFragment

    @ContributesAndroidInjector
    abstract fun chapterCommentActivity(): ChapterCommentActivity

    @ContributesAndroidInjector(modules = [LabTitleListModule::class])
    abstract fun labTitleListActivity(): LabTitleListActivity

    companion object {
        /**
         * One RadioRepository per component, built over ApiClient and DeviceRepository.
         * radioPlayerViewModel and both seiyu radio presenters receive this same instance.
         */
        @Provides
        @Singleton
        fun radioRepository(apiClient: ApiClient, deviceRepository: DeviceRepository) =
            RadioRepository(apiClient, deviceRepository)

        /**
         * The radio, drama and viewer use cases are made per view model but wrap the shared
         * RadioRepository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(RadioPlayerViewModel::class)
        fun radioPlayerViewModel(repository: RadioRepository, tracker: Tracker): ViewModel = RadioPlayerViewModel(
            RadioResponseUseCase(repository), DramaResponseUseCase(repository), ViewerUseCase(repository), tracker
        )

        /** Each player screen binds the playback service through a connection of its own. */
        @Provides
        @IntoMap
        @ViewModelKey(RadioPlayerServiceViewModel::class)
        fun radioPlayerServiceViewModel(context: Context): ViewModel =
            RadioPlayerServiceViewModel(RadioPlayerServiceConnection(context))

        @Provides
        @Singleton
        fun gravureRepository(apiClient: ApiClient) = GravureRepository(apiClient)

        @Provides
        @Singleton
        fun legacyLabRepository(apiClient: ApiClient) = LegacyLabRepository(apiClient)
    }
}

/**
 * The return type is inferred as LegacyGravureDetailPresenter, so injection sites must ask for
 * that concrete class. The Context parameter comes from the graph, separately from the Activity
 * parameter.
 */
@Module
class GravureDetailModule {
    @Provides
    fun presenter(activity: LegacyGravureDetailActivity, context: Context, repository: GravureRepository) =
        LegacyGravureDetailPresenter(activity, context, repository)
}

/**
 * As with the gravure module, the presenter is bound under its concrete class, here over the
 * singleton RadioRepository.
 */
@Module
class SeiyuRadioDetailModule {
    @Provides
    fun presenter(activity: LegacySeiyuRadioDetailActivity, repository: RadioRepository) =
        SeiyuRadioDetailPresenter(activity, repository)
}

/**
 * SearchResultPresenter is bound under its concrete class and shares the singleton RadioRepository
 * with the seiyu radio detail screen.
 */
@Module
class SeiyuRadioSearchResultModule {
    @Provides
    fun presenter(activity: LegacySeiyuRadioSearchResultActivity, repository: RadioRepository) =
        SearchResultPresenter(activity, repository)
}

/**
 * Unlike the other screen modules in this file, this one binds the presenter as LabTitlePresenter.
 * It also registers the presenter on the Activity's lifecycle before returning it, so each request
 * adds one more observer.
 */
@Module
class LabTitleListModule {
    /** The presenter clears its loads when the screen stops (its ON_STOP hook). */
    @Provides
    fun presenter(activity: LabTitleListActivity, repository: LegacyLabRepository): LabTitlePresenter =
        LabTitleListPresenter(activity, repository).also { activity.lifecycle.addObserver(it) }
}
