/*
 * Passes a failure to Timber.e, so where it ends up depends on the Timber trees planted.
 */
package logging

import timber.log.Timber

/** Reports an unexpected failure to the app's log (no crash-reporting service here). */
object CrashReporter {
    fun report(throwable: Throwable) = Timber.e(throwable)
}
