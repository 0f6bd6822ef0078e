/*
 * Four use cases make the same getViewer call and differ only in which ViewerViewData subtype
 * wraps the content, so the caller picks one by the kind of chapter it opens.
 * FindLastReadPageNumberUseCase reads a page number stored in SharedPreferences under a
 * per-chapter key.
 */
package jp.co.obnoto.mangapark.domain.usecase

import android.content.SharedPreferences
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.model.LastReadPageNumber
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.domain.repository.ViewerRepository

/** A manga chapter for the viewer. */
class GetMangaViewerViewDataUseCase(private val repository: ViewerRepository) {
    /**
     * map runs only on success; an ApiError from getViewer reaches the subscriber untouched.
     */
    fun execute(chapterId: Int, fromTutorial: Boolean, isFree: Boolean): Single<ViewerViewData.Manga> =
        repository.getViewer(chapterId, fromTutorial, isFree).map { ViewerViewData.Manga(it) }
}

/** A comic volume for the viewer. */
class GetComicViewerViewDataUseCase(private val repository: ViewerRepository) {
    fun execute(chapterId: Int, fromTutorial: Boolean, isFree: Boolean): Single<ViewerViewData.Comic> =
        repository.getViewer(chapterId, fromTutorial, isFree).map { ViewerViewData.Comic(it) }
}

/** A magazine issue for the viewer. */
class GetMagazineViewerViewDataUseCase(private val repository: ViewerRepository) {
    fun execute(chapterId: Int, fromTutorial: Boolean, isFree: Boolean): Single<ViewerViewData.Magazine> =
        repository.getViewer(chapterId, fromTutorial, isFree).map { ViewerViewData.Magazine(it) }
}

/** A lab chapter for the viewer. */
class GetLabViewerViewDataUseCase(private val repository: ViewerRepository) {
    fun execute(chapterId: Int, fromTutorial: Boolean, isFree: Boolean): Single<ViewerViewData.Lab> =
        repository.getViewer(chapterId, fromTutorial, isFree).map { ViewerViewData.Lab(it) }
}

/** The page a chapter was left at (viewer.SaveLastReadPageNumberUseCase stores it); 0 when none. */
class FindLastReadPageNumberUseCase(private val preferences: SharedPreferences) {
    fun execute(chapterId: Int): Single<LastReadPageNumber> = Single.fromCallable {
        // A missing key gives 0; for example, chapter 12, never opened, yields
        // LastReadPageNumber(12, 0). The value is read at subscription time.
        LastReadPageNumber(chapterId, preferences.getInt(key(chapterId), 0))
    }

    companion object {
        /**
         * For example, chapter 42 gives "last_read_page_42". Whatever stores the page must use
         * this same key.
         */
        fun key(chapterId: Int) = "last_read_page_$chapterId"
    }
}
