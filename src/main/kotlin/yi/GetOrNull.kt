package yi

/** The value of a success, else null. */
fun <T> ApiResult<T>.getOrNull(): T? = valueOrNull
