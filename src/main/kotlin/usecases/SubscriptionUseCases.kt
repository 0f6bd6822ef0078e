/*
 * Wraps three blocking repository calls as RxJava Singles: listing subscription items, subscribing
 * and restoring. fromCallable runs nothing until it is subscribed, runs the call again for each
 * subscriber on the subscribing thread, and delivers a thrown exception as onError, so callers
 * choose the scheduler.
 */
package usecases

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.repository.SubscriptionRepository
import proto.api.billing.SubscriptionItemsResponse
import proto.api.billing.SubscriptionResponse

/** The magazines one can subscribe to and this account's state. */
class GetSubscriptionItemsUseCase(private val repository: SubscriptionRepository) {
    fun execute(): Single<SubscriptionItemsResponse> = Single.fromCallable { repository.items() }
}

/** Hands a store subscription to the server, which checks it and credits it. */
class SubscriptionUseCase(private val repository: SubscriptionRepository) {
    /**
     * originalJson and signature pass to the repository unchanged, and restore does the same.
     */
    fun execute(originalJson: String, signature: String): Single<SubscriptionResponse> =
        Single.fromCallable { repository.subscribe(originalJson, signature) }
}

/** Hands a subscription the store still holds to the server again, to restore it. */
class RestoreSubscriptionUseCase(private val repository: SubscriptionRepository) {
    fun execute(originalJson: String, signature: String): Single<SubscriptionResponse> =
        Single.fromCallable { repository.restore(originalJson, signature) }
}
