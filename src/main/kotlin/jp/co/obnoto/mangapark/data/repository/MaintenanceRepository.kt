/*
 * Fetches the maintenance detail with one blocking call on a new stub carrying the shared
 * ApiClient deadline. The request has no fields, and the protobuf answer is returned as is.
 */
package jp.co.obnoto.mangapark.data.repository

import app.api.proto.maintenance.MaintenanceDetail
import app.api.proto.maintenance.MaintenanceDetailRequest
import app.api.proto.maintenance.MaintenanceServiceGrpc
import jp.co.obnoto.mangapark.data.api.ApiClient

class MaintenanceRepository(private val apiClient: ApiClient) {
    /** Blocking; a failed call throws io.grpc.StatusRuntimeException. */
    fun detail(): MaintenanceDetail =
        MaintenanceServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getMaintenanceDetail(MaintenanceDetailRequest.getDefaultInstance())
}
