package util

import android.content.Context
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule

/** Values the app keeps in its preferences that screens read directly. */
object AppPrefs {
    /** The key the back end knows this device by (the registered device id). */
    fun userKey(context: Context): String =
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE)
            .getString(DeviceRepository.KEY_DEVICE_ID, null).orEmpty()
}
