/*
 * Fetches the lab tab inside apiCall, off the main thread, and converts the answer with
 * LabIndexResponse.create. A gRPC status error becomes a Result.Failure.
 */
package jp.co.obnoto.mangapark.domain.usecase.lab

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.response.lab.LabIndexResponse
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall
import jp.co.obnoto.mangapark.repository.grpc.TabsRepository

class GetLabIndexUseCase(private val repository: TabsRepository) {
    suspend operator fun invoke(): Result<LabIndexResponse> = apiCall { LabIndexResponse.create(repository.labIndex()) }
}
