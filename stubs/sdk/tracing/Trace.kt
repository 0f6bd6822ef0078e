package tracing

import timber.log.Timber

/**
 * Stand-in for the click-tracing instrumentation the release build weaves into click listeners
 * (an outside SDK, not served): each recorded click (listener, item, view) goes to the log.
 */
object Trace {
    @JvmStatic
    fun record(args: Array<Any?>) = Timber.v("click %s", args.contentToString())
}
