package jp.co.obnoto.mangapark.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.repository.grpc.GravureRepository
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailActivity
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailPresenter
import javax.inject.Singleton

/** Seiyu radio and voice drama, gravure detail and lab lists: their screens and data. */
@Module
abstract class RadioModule {

    @ContributesAndroidInjector(modules = [GravureDetailModule::class])
    abstract fun gravureDetailActivity(): LegacyGravureDetailActivity

    companion object {
        @Provides
        @Singleton
        fun radioRepository(apiClient: ApiClient, deviceRepository: DeviceRepository) =
            RadioRepository(apiClient, deviceRepository)

        @Provides
        @Singleton
        fun gravureRepository(apiClient: ApiClient) = GravureRepository(apiClient)
    }
}

@Module
class GravureDetailModule {
    @Provides
    fun presenter(activity: LegacyGravureDetailActivity, context: Context, repository: GravureRepository) =
        LegacyGravureDetailPresenter(activity, context, repository)
}
