/*
 * Reads the flag when the Single is subscribed, not when execute is called; a device with no
 * stored value counts as in the group.
 */
package jp.co.obnoto.mangapark.core.usecase

import android.content.SharedPreferences
import io.reactivex.Single

/** Whether this device is in the A/B test group that shows the zenwa tab under its name. */
class FetchAbTestZenwaTabNameUseCase(private val preferences: SharedPreferences) {

    fun execute(): Single<Boolean> = Single.fromCallable { preferences.getBoolean(KEY, true) }

    private companion object {
        const val KEY = "ab_test_zenwa_tab_name"
    }
}
