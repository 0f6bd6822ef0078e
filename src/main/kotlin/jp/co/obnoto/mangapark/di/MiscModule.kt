/*
 * Makes the subscription list and inquiry top Activities injectable and provides one
 * SubscriptionRepository for the component. It also adds InquiryTopViewModel to the view-model
 * map. The subscription list's subcomponent adds a presenter built from that repository and the
 * injected BillingManager.
 */
package jp.co.obnoto.mangapark.di

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import billing.BillingManager
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import javax.inject.Singleton
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.SubscriptionRepository
import jp.co.obnoto.mangapark.ui.inquiry.top.InquiryTopActivity
import jp.co.obnoto.mangapark.ui.inquiry.top.InquiryTopViewModel
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActions
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActivity
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListPresenter
import tracking.Tracker
import usecase.GetUserCodeUseCase
import usecases.GetSubscriptionItemsUseCase
import usecases.RestoreSubscriptionUseCase
import usecases.SubscriptionUseCase

/** The subscription list and the inquiry top, with their data. */
@Module
abstract class MiscModule {
    /**
     * The presenter binding exists only in this Activity's subcomponent. From there it reaches the
     * parent's singleton SubscriptionRepository.
     */
    @ContributesAndroidInjector(modules = [SubscriptionListActivityModule::class])
    abstract fun subscriptionListActivity(): SubscriptionListActivity

    @ContributesAndroidInjector
    abstract fun inquiryTopActivity(): InquiryTopActivity

    companion object {
        @Provides
        @Singleton
        fun subscriptionRepository(apiClient: ApiClient) = SubscriptionRepository(apiClient)

        /**
         * GetUserCodeUseCase is built anew over the injected SharedPreferences each time the view
         * model is created.
         */
        @Provides
        @IntoMap
        @ViewModelKey(InquiryTopViewModel::class)
        fun inquiryTopViewModel(preferences: SharedPreferences, tracker: Tracker): ViewModel =
            InquiryTopViewModel(GetUserCodeUseCase(preferences), tracker)
    }
}

/** The subscription list's presenter over the Activity it drives. */
@Module
class SubscriptionListActivityModule {
    /**
     * The three subscription use cases are made fresh for each presenter, but all wrap the same
     * singleton repository. Callers ask for SubscriptionListActions, not the presenter class.
     */
    @Provides
    fun presenter(
        activity: SubscriptionListActivity,
        billingManager: BillingManager,
        repository: SubscriptionRepository
    ): SubscriptionListActions = SubscriptionListPresenter(
        activity,
        billingManager,
        GetSubscriptionItemsUseCase(repository),
        SubscriptionUseCase(repository),
        RestoreSubscriptionUseCase(repository)
    )
}
