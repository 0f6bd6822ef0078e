/*
 * Turns a failed gRPC call into a typed error the UI can show and retry. ApiError.from reads the
 * status code and description; the kinds with a gRPC meaning keep that code's number in code, the
 * rest 0, and every kind gets the default title since none passes one. The retry setters are
 * aliases that all store one action in retryAction.
 */
package jp.co.obnoto.mangapark.data.model

import io.grpc.Status
import io.grpc.StatusRuntimeException

/**
 * An error an API call ended with, carrying what the error dialog shows and the action its retry
 * button runs.
 */
sealed class ApiError(
    override val message: String? = null,
    val title: String? = DEFAULT_TITLE,
    val code: Int = 0
) : Exception(message) {

    var retryAction: (() -> Unit)? = null

    val detail: String? get() = message
    val description: String? get() = message

    /**
     * Renamed on the JVM because the retryAction property's setter already takes the name
     * setRetryAction with the same parameter type.
     */
    @JvmName("onRetryAction")
    fun setRetryAction(action: () -> Unit) { retryAction = action }
    fun retry(action: () -> Unit) = setRetryAction(action)
    fun retryWith(action: () -> Unit) = setRetryAction(action)
    fun setRetryCallback(action: () -> Unit) = setRetryAction(action)
    fun setOnRetry(action: () -> Unit) = setRetryAction(action)
    fun setRetry(action: () -> Unit) = setRetryAction(action)
    fun onRetry(action: () -> Unit) = setRetryAction(action)

    /** The server is in maintenance; its detail comes from FetchMaintenanceDetailUseCase. */
    class Maintenance(message: String? = null) : ApiError(message, code = Status.Code.UNAVAILABLE.value())
    class TooFrequentPost(message: String? = null) : ApiError(message, code = Status.Code.RESOURCE_EXHAUSTED.value())
    class Unauthorized(message: String? = null) : ApiError(message, code = Status.Code.UNAUTHENTICATED.value())
    class Validation(message: String? = null) : ApiError(message, code = Status.Code.INVALID_ARGUMENT.value())
    class Message(message: String?, code: Int = 0) : ApiError(message, code = code)
    class Billing(message: String?) : ApiError(message)
    class BillingFailure(message: String?) : ApiError(message)
    /**
     * Keeps only the cause's message, not the cause itself.
     */
    class Unexpected(cause: Throwable) : ApiError(cause.message)

    sealed class Auth : ApiError() {
        class Unregistered : Auth()
        class Disabled : Auth()
    }

    sealed class Field : ApiError() {
        class Length : Field()
        class Format : Field()
        class Blank : Field()
        class Current : Field()
        class Mismatch : Field()
    }

    sealed class Server : ApiError() {
        class Unknown : Server()
    }

    /** An error with a message of its own; its companion maps a failed gRPC call. */
    class ApiErrorMapper(message: String) : ApiError(message) {
        companion object {
            fun map(e: StatusRuntimeException): ApiError = from(e)
            fun fromException(e: StatusRuntimeException): ApiError = from(e)
        }
    }

    companion object {
        const val DEFAULT_TITLE = "エラー"
        /** The description the back end gives UNAVAILABLE while it is in maintenance. */
        const val MAINTENANCE = "maintenance"

        fun toApiError(e: StatusRuntimeException): ApiError = from(e)

        /**
         * Any code not matched, such as NOT_FOUND, gives Message with the description and that
         * code's number, 5 for NOT_FOUND; a null description gives a null message and detail.
         */
        fun from(e: StatusRuntimeException): ApiError {
            val message = e.status.description
            return when (e.status.code) {
                // Example: UNAVAILABLE with description "maintenance" gives Maintenance, whose
                // message is null and code 14; any other UNAVAILABLE description gives Message
                // with that description and code 14.
                Status.Code.UNAVAILABLE ->
                    if (message == MAINTENANCE) Maintenance() else Message(message, e.status.code.value())
                Status.Code.RESOURCE_EXHAUSTED -> TooFrequentPost(message)
                Status.Code.UNAUTHENTICATED -> Unauthorized(message)
                Status.Code.INVALID_ARGUMENT -> Validation(message)
                else -> Message(message, e.status.code.value())
            }
        }
    }
}
