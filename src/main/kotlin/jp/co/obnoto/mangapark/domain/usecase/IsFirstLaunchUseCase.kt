/*
 * Calls deviceRepository.takeFirstLaunch() again on each subscription, not once, and emits its
 * answer.
 */
package jp.co.obnoto.mangapark.domain.usecase

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.repository.DeviceRepository

class IsFirstLaunchUseCase(private val deviceRepository: DeviceRepository) {
    fun execute(): Single<Boolean> = Single.fromCallable { deviceRepository.takeFirstLaunch() }
}
