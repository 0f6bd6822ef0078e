/*
 * As data classes, two Successes with equal values are equal; data returns the same value as
 * value.
 */
package jp.co.obnoto.mangapark.core.common

import jp.co.obnoto.mangapark.data.model.ApiError

/** Outcome of a use case: the value, or the ApiError the call ended with. */
sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>() {
        val data: T get() = value
    }

    data class Failure(val error: ApiError) : Result<Nothing>()
}
