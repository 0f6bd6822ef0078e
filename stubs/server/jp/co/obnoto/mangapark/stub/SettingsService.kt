package jp.co.obnoto.mangapark.stub

import api.proto.account.AccountProfile
import api.proto.account.AccountRequest
import api.proto.account.AccountServiceGrpc
import api.proto.account.EmailRequest
import api.proto.account.ImageQualityRequest
import api.proto.account.ImageQualityValue
import api.proto.account.Information
import api.proto.account.InformationList
import api.proto.account.LoginRequest
import api.proto.account.PasswordRequest
import api.proto.account.UnreadInformation
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The accounts that exist at start and the operator's notices (stubs/server/data/settings.json). */
data class SettingsData(val accounts: List<Account>, val information: List<Information>) {
    data class Account(val email: String, val password: String)
    data class Information(val id: Int, val title: String, val body: String, val date: String)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/settings.json"): SettingsData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, SettingsData::class.java) }
    }
}

/**
 * The account side of the back end: each device's sign-in, image quality and profile flag, the
 * accounts with their passwords (checked on sign-in and password change), e-mail sign-up, account
 * closing, and which notices a device has read. Every call goes through [start]'s maintenance check.
 */
class SettingsService(private val data: SettingsData, private val start: StartService) {
    private val passwords = LinkedHashMap<String, String>().apply { data.accounts.forEach { put(it.email, it.password) } }
    private val pendingSignUps = LinkedHashSet<String>()
    private val devices = HashMap<String, Device>()

    class Device(
        var email: String? = null,
        var imageQuality: ImageQualityValue = ImageQualityValue.ADAPTIVE,
        var registered: Boolean = false,
        val read: MutableSet<Int> = mutableSetOf()
    )

    /** The state of [deviceId], made on its first call. */
    @Synchronized
    fun device(deviceId: String): Device {
        if (deviceId.isEmpty()) throw Status.INVALID_ARGUMENT.withDescription("device_id is required").asRuntimeException()
        return devices.getOrPut(deviceId) { Device() }
    }

    /** Addresses that asked to sign up and were sent a mail. */
    @Synchronized
    fun pendingSignUps(): Set<String> = pendingSignUps.toSet()

    private fun Device.profile(): AccountProfile = AccountProfile.newBuilder()
        .setLoggedIn(email != null)
        .setRegistered(registered)
        .setEmail(email.orEmpty())
        .setImageQuality(imageQuality)
        .build()

    private fun signedIn(device: Device): String =
        device.email ?: throw Status.UNAUTHENTICATED.withDescription("ログインしていません").asRuntimeException()

    @Synchronized
    private fun login(request: LoginRequest): AccountProfile {
        val device = device(request.deviceId)
        if (passwords[request.email] == null || passwords[request.email] != request.password) {
            throw Status.UNAUTHENTICATED.withDescription("メールアドレスまたはパスワードが違います").asRuntimeException()
        }
        device.email = request.email
        return device.profile()
    }

    @Synchronized
    private fun registerEmail(request: EmailRequest): AccountProfile {
        val device = device(request.deviceId)
        if (!EMAIL.matches(request.email)) {
            throw Status.INVALID_ARGUMENT.withDescription("メールアドレスの形式が正しくありません").asRuntimeException()
        }
        if (request.email in passwords) {
            throw Status.ALREADY_EXISTS.withDescription("このメールアドレスは登録済みです").asRuntimeException()
        }
        pendingSignUps += request.email
        return device.profile()
    }

    @Synchronized
    private fun updatePassword(request: PasswordRequest): AccountProfile {
        val device = device(request.deviceId)
        val email = signedIn(device)
        if (passwords[email] != request.currentPassword) {
            throw Status.PERMISSION_DENIED.withDescription("現在のパスワードが違います").asRuntimeException()
        }
        if (request.newPassword.length < MIN_PASSWORD) {
            throw Status.INVALID_ARGUMENT.withDescription("パスワードは${MIN_PASSWORD}文字以上です").asRuntimeException()
        }
        passwords[email] = request.newPassword
        return device.profile()
    }

    @Synchronized
    private fun closeAccount(request: AccountRequest): AccountProfile {
        val device = device(request.deviceId)
        val email = signedIn(device)
        passwords.remove(email)
        devices.values.filter { it.email == email }.forEach { it.email = null }
        return device.profile()
    }

    @Synchronized
    private fun informationList(deviceId: String): InformationList {
        val device = device(deviceId)
        val list = InformationList.newBuilder()
        data.information.sortedByDescending { it.date }.forEach {
            list.addInformation(
                Information.newBuilder().setId(it.id).setTitle(it.title).setBody(it.body).setDate(it.date)
                    .setRead(it.id in device.read)
            )
            device.read += it.id
        }
        return list.build()
    }

    @Synchronized
    private fun update(deviceId: String, change: Device.() -> Unit): AccountProfile =
        device(deviceId).apply(change).profile()

    fun services(): List<BindableService> = listOf(
        object : AccountServiceGrpc.AccountServiceImplBase() {
            override fun getProfile(request: AccountRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { update(request.deviceId) {} }

            override fun updateImageQuality(request: ImageQualityRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { update(request.deviceId) { imageQuality = request.imageQuality } }

            override fun login(request: LoginRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { login(request) }

            override fun logout(request: AccountRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { update(request.deviceId) { signedIn(this); email = null } }

            override fun registerEmail(request: EmailRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { registerEmail(request) }

            override fun updatePassword(request: PasswordRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { updatePassword(request) }

            override fun closeAccount(request: AccountRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { closeAccount(request) }

            override fun hasUnreadInformation(request: AccountRequest, observer: StreamObserver<UnreadInformation>) =
                start.answer(observer) {
                    val read = device(request.deviceId).read
                    UnreadInformation.newBuilder().setHasUnread(data.information.any { it.id !in read }).build()
                }

            override fun getInformationList(request: AccountRequest, observer: StreamObserver<InformationList>) =
                start.answer(observer) { informationList(request.deviceId) }
        }
    )

    companion object {
        const val MIN_PASSWORD = 8
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
