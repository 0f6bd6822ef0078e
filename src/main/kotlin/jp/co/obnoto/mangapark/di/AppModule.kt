/*
 * Supplies app-wide bindings built from the Application: the Context, one SharedPreferences file
 * and one ApiClient.
 */
package jp.co.obnoto.mangapark.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import jp.co.obnoto.mangapark.data.api.ApiClient
import javax.inject.Singleton

/** Process-wide values: the context, the app's preferences and the API client. */
@Module
class AppModule {
    @Provides
    fun context(application: Application): Context = application

    @Provides
    @Singleton
    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * ApiClient is given a function rather than an address, so the address is not computed here;
     * it is computed from the context whenever ApiClient calls that function.
     */
    @Provides
    @Singleton
    fun apiClient(context: Context): ApiClient = ApiClient { ApiClient.address(context) }

    companion object {
        /**
         * This is the preferences file's name; changing it opens a different, empty file, and
         * values stored under the old name are no longer read.
         */
        const val PREFS = "park"
    }
}
