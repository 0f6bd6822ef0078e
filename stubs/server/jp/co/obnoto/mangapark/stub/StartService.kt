package jp.co.obnoto.mangapark.stub

import app.api.proto.maintenance.MaintenanceDetail
import app.api.proto.maintenance.MaintenanceDetailRequest
import app.api.proto.maintenance.MaintenanceServiceGrpc
import com.google.gson.Gson
import com.mangapark.boot.Boot
import com.mangapark.boot.BootServiceGrpc
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The start's data (stubs/server/data/start.json): the maintenance switch and the notices. */
data class StartData(val maintenance: Maintenance, val notices: List<Notice>) {
    data class Maintenance(val active: Boolean, val title: String, val message: String)
    data class Notice(val id: Int, val title: String, val message: String)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/start.json"): StartData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, StartData::class.java) }
    }
}

/**
 * Device registration, notices and maintenance. While maintenance is active every call fails with
 * UNAVAILABLE "maintenance" (what the app reads as maintenance) except the maintenance detail.
 * A device gets no notice on its first registration; on a later one it gets the first notice it
 * has not been given yet, each notice once. The answer carries the device's account state from [account]
 * (signed in, and the operator's notices not read yet), which [SettingsService] sets.
 */
class StartService(private val data: StartData) {
    private val devices = LinkedHashMap<String, Int>()
    private val noticesGiven = HashMap<String, MutableSet<Int>>()
    var account: (deviceId: String) -> Pair<Boolean, Int> = { false to 0 }

    /** How many times [deviceId] has registered; the sum over all devices with no argument. */
    @Synchronized
    fun registrations(deviceId: String? = null): Int =
        if (deviceId == null) devices.values.sum() else devices[deviceId] ?: 0

    @Synchronized
    private fun register(request: Boot.RegisterDeviceRequest): Boot.BootResponseV2 {
        val deviceId = request.deviceId
        if (deviceId.isEmpty()) throw Status.INVALID_ARGUMENT.withDescription("device_id is required").asRuntimeException()
        val count = (devices[deviceId] ?: 0) + 1
        devices[deviceId] = count
        val response = Boot.BootResponseV2.newBuilder()
            .setUserId("user-${devices.keys.indexOf(deviceId) + 1}")
            .addAllSections(MangaTopSections().sections())
            .apply { account(deviceId).let { (loggedIn, unread) -> setLoggedIn(loggedIn).setUnreadCount(unread) } }
        if (count > 1) {
            val given = noticesGiven.getOrPut(deviceId) { mutableSetOf() }
            data.notices.firstOrNull { it.id !in given }?.let {
                given += it.id
                response.setAnnouncement(
                    Boot.Announcement.newBuilder().setId(it.id).setTitle(it.title).setMessage(it.message)
                )
            }
        }
        return response.build()
    }

    fun services(): List<BindableService> = listOf(
        object : BootServiceGrpc.BootServiceImplBase() {
            override fun registerDevice(request: Boot.RegisterDeviceRequest, observer: StreamObserver<Boot.BootResponseV2>) =
                answer(observer) { register(request) }
        },
        object : MaintenanceServiceGrpc.MaintenanceServiceImplBase() {
            override fun getMaintenanceDetail(request: MaintenanceDetailRequest, observer: StreamObserver<MaintenanceDetail>) =
                answer(observer, checkMaintenance = false) {
                    if (!data.maintenance.active) throw Status.NOT_FOUND.withDescription("no maintenance").asRuntimeException()
                    MaintenanceDetail.newBuilder()
                        .setTitle(data.maintenance.title)
                        .setMessage(data.maintenance.message)
                        .build()
                }
        }
    )

    /** Runs [reply] unless maintenance is on; an exception thrown by it becomes the call's status. */
    fun <T> answer(observer: StreamObserver<T>, checkMaintenance: Boolean = true, reply: () -> T) {
        try {
            if (checkMaintenance && data.maintenance.active) {
                throw Status.UNAVAILABLE.withDescription(MAINTENANCE).asRuntimeException()
            }
            observer.onNext(reply())
            observer.onCompleted()
        } catch (e: io.grpc.StatusRuntimeException) {
            observer.onError(e)
        }
    }

    companion object {
        /** The description the app's ApiError reads as maintenance. */
        const val MAINTENANCE = "maintenance"
    }
}
