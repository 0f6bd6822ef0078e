/*
 * Defers maintenanceRepository.detail() to subscription in a Single; whatever it throws reaches
 * the subscriber unchanged.
 */
package jp.co.obnoto.mangapark.domain.usecase

import app.api.proto.maintenance.MaintenanceDetail
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.repository.MaintenanceRepository

class FetchMaintenanceDetailUseCase(private val maintenanceRepository: MaintenanceRepository) {
    fun execute(): Single<MaintenanceDetail> = Single.fromCallable { maintenanceRepository.detail() }
}
