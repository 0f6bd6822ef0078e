/*
 * Success and Failure are sealed, with ApiResultSuccess and ApiResultFailure as their concrete
 * kinds here; data, exception and the Failure's value are aliases. valueOrNull and dataOrNull give
 * the success value, or null for any Failure.
 */
package jp.co.obnoto.mangapark.core.common

import jp.co.obnoto.mangapark.data.model.ApiError

/**
 * Outcome of an API call: the value, or the ApiError it ended with.
 * `Success`/`Failure` and `ApiResultSuccess`/`ApiResultFailure` are one pair:
 * results are made as the latter and match either spelling.
 */
sealed class ApiResult<out T> {
    sealed class Success<out T>(val value: T) : ApiResult<T>() {
        val data: T get() = value
    }

    sealed class Failure(val error: ApiError) : ApiResult<Nothing>() {
        val exception: ApiError get() = error
        val value: ApiError get() = error
    }

    class ApiResultSuccess<out T>(value: T) : Success<T>(value)
    class ApiResultFailure(error: ApiError) : Failure(error)
}

val <T> ApiResult<T>.valueOrNull: T? get() = (this as? ApiResult.Success)?.value

fun <T> ApiResult<T>.dataOrNull(): T? = valueOrNull
