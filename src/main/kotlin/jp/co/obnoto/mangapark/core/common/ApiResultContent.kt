/*
 * Both functions give a Success's value, or null for a Failure; getOrNull only forwards.
 */
package jp.co.obnoto.mangapark.core.common

/** The value of a successful result, else null (the spellings the view models use). */
fun <T> ApiResult<T>.peekContentIfSuccess(): T? = (this as? ApiResult.Success)?.value


fun <T> ApiResult<T>.getOrNull(): T? = peekContentIfSuccess()
