package cb

import timber.log.Timber

/** Records a tap: the controller, the item and the view it came from. */
object Trace {
    @JvmStatic
    fun record(args: Array<Any?>) {
        Timber.d("tap %s", args.joinToString { it?.javaClass?.simpleName ?: "null" })
    }
}
