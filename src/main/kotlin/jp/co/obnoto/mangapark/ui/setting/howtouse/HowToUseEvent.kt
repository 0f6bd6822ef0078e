/*
 * A one-shot event with a single case, Show, carrying no data.
 */
package jp.co.obnoto.mangapark.ui.setting.howtouse

sealed class HowToUseEvent {
    object Show : HowToUseEvent()
}
