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
import api.proto.profile.NotificationDisplayType
import api.proto.profile.NotificationSettingItem
import api.proto.profile.NotificationSettingList
import api.proto.profile.ProfileRequest
import api.proto.profile.ProfileResponse
import api.proto.profile.ProfileServiceGrpc
import api.proto.profile.ProfileTag
import api.proto.profile.ReaderSettingsServiceGrpc
import api.proto.profile.RegisterNotificationSettingsRequest
import api.proto.profile.SafetyModeRequest
import api.proto.profile.SafetyModeResponse
import api.proto.profile.UpdateProfileRequest
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File
import qd.Age
import qd.Sex

/** The accounts that exist at start and the operator's notices (stubs/server/data/settings.json). */
data class SettingsData(
    val accounts: List<Account>,
    val information: List<Information>,
    val profileTags: List<ProfileTag>,
    val notifications: List<Notification>
) {
    data class Account(val email: String, val password: String)
    data class ProfileTag(val id: Int, val name: String)
    /** A kind of notification; every device starts with it accepted. */
    data class Notification(val type: String, val title: String, val displayType: String)
    data class Information(val id: Int, val title: String, val body: String, val date: String)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/settings.json"): SettingsData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, SettingsData::class.java) }
    }
}

/**
 * The account side of the back end: each device's sign-in, image quality and profile flag, the
 * accounts with their passwords (checked on sign-in and password change), e-mail sign-up and change, account
 * closing, which notices a device has read, the reader profile (sex, age, favourite tags), notification
 * settings and safety mode. Every call goes through [start]'s maintenance check; [start]'s boot answer
 * reads a device's sign-in and unread notices here.
 */
class SettingsService(private val data: SettingsData, private val start: StartService) {
    private val passwords = LinkedHashMap<String, String>().apply { data.accounts.forEach { put(it.email, it.password) } }
    private val pendingSignUps = LinkedHashSet<String>()
    private val devices = HashMap<String, Device>()

    init {
        start.account = { deviceId ->
            synchronized(this) { device(deviceId).let { d -> (d.email != null) to data.information.count { it.id !in d.read } } }
        }
    }

    class Device(
        var email: String? = null,
        var imageQuality: ImageQualityValue = ImageQualityValue.ADAPTIVE,
        var registered: Boolean = false,
        val read: MutableSet<Int> = mutableSetOf(),
        var sex: Sex = Sex.SEX_UNSELECTED,
        var age: Age = Age.AGE_UNSELECTED,
        var tagIds: Set<Int> = emptySet(),
        val refusedNotifications: MutableSet<String> = mutableSetOf(),
        var safetyMode: Boolean = false,
        var notificationRegistrations: Int = 0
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
    private fun updateEmail(request: EmailRequest): AccountProfile {
        val device = device(request.deviceId)
        val email = signedIn(device)
        if (!EMAIL.matches(request.email)) {
            throw Status.INVALID_ARGUMENT.withDescription("メールアドレスの形式が正しくありません").asRuntimeException()
        }
        if (request.email in passwords) {
            throw Status.ALREADY_EXISTS.withDescription("このメールアドレスは登録済みです").asRuntimeException()
        }
        passwords[request.email] = passwords.remove(email)!!
        devices.values.filter { it.email == email }.forEach { it.email = request.email }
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

    private fun Device.reader(): ProfileResponse = ProfileResponse.newBuilder()
        .setSex(sex)
        .setAge(age)
        .addAllTags(data.profileTags.map { ProfileTag.newBuilder().setId(it.id).setName(it.name).setSelected(it.id in tagIds).build() })
        .build()

    /** A profile is registered once both sex and age are chosen; tags the data lacks are refused. */
    @Synchronized
    private fun updateProfile(request: UpdateProfileRequest): ProfileResponse {
        val device = device(request.deviceId)
        if (request.sex == Sex.SEX_UNSELECTED || request.age == Age.AGE_UNSELECTED) {
            throw Status.INVALID_ARGUMENT.withDescription("性別と年代を選んでください").asRuntimeException()
        }
        if (!data.profileTags.map { it.id }.containsAll(request.tagIdsList)) {
            throw Status.INVALID_ARGUMENT.withDescription("存在しないタグです").asRuntimeException()
        }
        device.sex = request.sex
        device.age = request.age
        device.tagIds = request.tagIdsList.toSet()
        device.registered = true
        return device.reader()
    }

    private fun Device.notifications(): NotificationSettingList = NotificationSettingList.newBuilder().addAllSettings(
        data.notifications.map {
            NotificationSettingItem.newBuilder().setType(it.type).setTitle(it.title)
                .setDisplayType(NotificationDisplayType.valueOf(it.displayType))
                .setAccepted(it.type !in refusedNotifications).build()
        }
    ).build()

    /** Keeps each known kind's flag; a kind the data lacks is refused. */
    @Synchronized
    private fun registerNotifications(request: RegisterNotificationSettingsRequest): NotificationSettingList {
        val device = device(request.deviceId)
        val known = data.notifications.map { it.type }
        if (request.settingsList.any { it.type !in known }) {
            throw Status.INVALID_ARGUMENT.withDescription("存在しない通知です").asRuntimeException()
        }
        device.notificationRegistrations++
        request.settingsList.forEach {
            if (it.accepted) device.refusedNotifications -= it.type else device.refusedNotifications += it.type
        }
        return device.notifications()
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

            override fun updateEmail(request: EmailRequest, observer: StreamObserver<AccountProfile>) =
                start.answer(observer) { updateEmail(request) }

            override fun hasUnreadInformation(request: AccountRequest, observer: StreamObserver<UnreadInformation>) =
                start.answer(observer) {
                    val read = device(request.deviceId).read
                    UnreadInformation.newBuilder().setHasUnread(data.information.any { it.id !in read }).build()
                }

            override fun getInformationList(request: AccountRequest, observer: StreamObserver<InformationList>) =
                start.answer(observer) { informationList(request.deviceId) }
        },
        object : ProfileServiceGrpc.ProfileServiceImplBase() {
            override fun getProfile(request: ProfileRequest, observer: StreamObserver<ProfileResponse>) =
                start.answer(observer) { synchronized(this@SettingsService) { device(request.deviceId).reader() } }

            override fun updateProfile(request: UpdateProfileRequest, observer: StreamObserver<ProfileResponse>) =
                start.answer(observer) { updateProfile(request) }
        },
        object : ReaderSettingsServiceGrpc.ReaderSettingsServiceImplBase() {
            override fun getNotificationSettings(request: ProfileRequest, observer: StreamObserver<NotificationSettingList>) =
                start.answer(observer) { synchronized(this@SettingsService) { device(request.deviceId).notifications() } }

            override fun registerNotificationSettings(
                request: RegisterNotificationSettingsRequest,
                observer: StreamObserver<NotificationSettingList>
            ) = start.answer(observer) { registerNotifications(request) }

            override fun getSafetyMode(request: ProfileRequest, observer: StreamObserver<SafetyModeResponse>) =
                start.answer(observer) {
                    synchronized(this@SettingsService) { SafetyModeResponse.newBuilder().setEnabled(device(request.deviceId).safetyMode).build() }
                }

            override fun updateSafetyMode(request: SafetyModeRequest, observer: StreamObserver<SafetyModeResponse>) =
                start.answer(observer) {
                    synchronized(this@SettingsService) {
                        device(request.deviceId).safetyMode = request.enabled
                        SafetyModeResponse.newBuilder().setEnabled(request.enabled).build()
                    }
                }
        }
    )

    companion object {
        const val MIN_PASSWORD = 8
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
