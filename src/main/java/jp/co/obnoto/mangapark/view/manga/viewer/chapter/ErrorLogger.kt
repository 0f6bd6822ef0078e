package jp.co.obnoto.mangapark.view.manga.viewer.chapter

/**
 * Error Loggerインスタンス
 */
internal object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(ex: Throwable) {
        n.a.a.a("error %s", ex.message)
    }
}
