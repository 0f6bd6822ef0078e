/*
 * The first getContentIfNotHandled returns the value and sets the flag; peekContent ignores the
 * flag. A null value reads as null either way.
 */
package jp.co.obnoto.mangapark.core.common

/**
 * One-shot wrapper for a value sent through LiveData (core.common.Event is
 * another name for it): the observer takes the content once, later reads see null.
 */
open class SpecialEvent<out T>(val value: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return value
    }

    fun peekContent(): T = value
}
