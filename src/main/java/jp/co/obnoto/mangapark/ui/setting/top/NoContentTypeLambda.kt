/*
 * Content-type function that returns null for any item it is given.
 */
package jp.co.obnoto.mangapark.ui.setting.top

internal val NoContentTypeLambda: (Any?) -> Any? = { null }
