/*
 * Logs only the error's message at debug level, without the stack trace.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.chapter

/**
 * Error Loggerインスタンス
 */
internal object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(ex: Throwable) {
        timber.log.Timber.d("error %s", ex.message)
    }
}
