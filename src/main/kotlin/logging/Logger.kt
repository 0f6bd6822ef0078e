/*
 * A single object in front of Timber: messages go to the debug level and throwables to the error
 * level. report is an alias of log(Throwable).
 */
package logging

import timber.log.Timber

/**
 * The app's log: every call goes to Timber.
 * Callers that import `jp.co.obnoto.mangapark.util.AppLog` or `logging.AppLog` import this as
 * `logging.Logger as AppLog`.
 */
object Logger {
    @JvmStatic
    fun log(message: String) = Timber.d(message)

    @JvmStatic
    fun log(throwable: Throwable) = Timber.e(throwable)

    @JvmStatic
    fun debug(message: String) = Timber.d(message)

    /** ErrorReporter's name for logging a caught error. */
    @JvmStatic
    fun report(throwable: Throwable) = log(throwable)
}
