/*
 * Key function that returns null for any item it receives.
 */
package jp.co.obnoto.mangapark.ui.setting.top

internal val NoKeyLambda: (Any?) -> Any? = { null }
