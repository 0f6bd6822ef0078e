/*
 * Fetches the radio tab inside apiCall on Dispatchers.IO and converts it with
 * RadioIndexResponse.create. A gRPC status error returns a Failure.
 */
package jp.co.obnoto.mangapark.domain.usecase.radio

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.response.radio.RadioIndexResponse
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall
import jp.co.obnoto.mangapark.repository.grpc.TabsRepository

class GetRadioIndexResponseUseCase(private val repository: TabsRepository) {
    suspend fun execute(): Result<RadioIndexResponse> = apiCall { RadioIndexResponse.create(repository.radioIndex()) }
}
