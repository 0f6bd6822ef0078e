package jp.co.obnoto.mangapark.view.splash

import android.content.Context
import android.os.Looper
import jp.co.obnoto.mangapark.core.common.Event
import jp.co.obnoto.mangapark.core.domain.usecase.RegisterDeviceUseCase
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.data.repository.MaintenanceRepository
import jp.co.obnoto.mangapark.domain.usecase.FetchMaintenanceDetailUseCase
import jp.co.obnoto.mangapark.domain.usecase.IsFirstLaunchUseCase
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.stub.StartData
import jp.co.obnoto.mangapark.stub.StartService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The splash flow, SplashViewModel -> use cases -> gRPC -> the stub server on loopback. */
@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("test", Context.MODE_PRIVATE)
    private var server: ParkStubServer? = null
    private val clients = mutableListOf<ApiClient>()

    @After
    fun tearDown() {
        clients.forEach { it.shutdown() }
        server?.close()
    }

    private fun startServer(data: StartData = StartData.load(), port: Int = 0) =
        ParkStubServer(port, StartService(data)).start().also { server = it }

    private fun launch(address: String): SplashViewModel {
        val client = ApiClient(address).also { clients += it }
        val devices = DeviceRepository(client, preferences, "1.0")
        return SplashViewModel(
            IsFirstLaunchUseCase(devices),
            FetchMaintenanceDetailUseCase(MaintenanceRepository(client)),
            RegisterDeviceUseCase(devices)
        )
    }

    private fun SplashViewModel.next(): SplashNavigation {
        val seen = mutableListOf<Event<SplashNavigation>>()
        navigationEvents.observeForever { seen += it }
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            seen.firstNotNullOfOrNull { it.getContentIfNotHandled() }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no navigation within 10 s")
    }

    @Test
    fun firstLaunchGoesToTutorialThenNoticeOnceThenHome() {
        val server = startServer()
        assertEquals(SplashNavigation.Tutorial, launch(server.address).next())
        val notice = launch(server.address).next() as SplashNavigation.Notice
        assertEquals(StartData.load().notices[0].message, notice.announcement.message)
        assertEquals(SplashNavigation.Home(null), launch(server.address).next())
        assertEquals(3, server.start.registrations())
    }

    @Test
    fun maintenanceAnswerGivesTheMaintenanceText() {
        val data = StartData.load().let { it.copy(maintenance = it.maintenance.copy(active = true)) }
        val server = startServer(data)
        val failure = launch(server.address).next() as SplashNavigation.Failure
        assertEquals(data.maintenance.title, failure.title)
        assertEquals(data.maintenance.message, failure.message)
        assertEquals(0, server.start.registrations())
    }

    @Test
    fun failedRegistrationOffersRetryAndRetryRegistersAgain() {
        val port = ServerSocket(0).use { it.localPort }
        val viewModel = launch("127.0.0.1:$port")
        var error = (viewModel.next() as SplashNavigation.Error).error
        assertTrue(error !is ApiError.Maintenance)
        val server = startServer(port = port)
        // The channel may still be backing off from the refused connection: retry until it gets through.
        var next: SplashNavigation
        var tries = 0
        do {
            error.retryAction!!.invoke()
            next = viewModel.next()
            if (next is SplashNavigation.Error) { error = next.error; Thread.sleep(200) }
        } while (next is SplashNavigation.Error && ++tries < 20)
        assertEquals(SplashNavigation.Tutorial, next)
        assertEquals(1, server.start.registrations())
    }
}
