/*
 * Saves and clears a chapter's last page under the key built by FindLastReadPageNumberUseCase.key,
 * so the finder reads what these write. Both return Completables that act only when subscribed.
 */
package viewer

import android.content.SharedPreferences
import io.reactivex.Completable
import jp.co.obnoto.mangapark.data.model.LastReadPageNumber
import jp.co.obnoto.mangapark.domain.usecase.FindLastReadPageNumberUseCase

/** Stores the page a chapter is left at, so the viewer reopens there. */
class SaveLastReadPageNumberUseCase(private val preferences: SharedPreferences) {
    fun execute(page: LastReadPageNumber): Completable = Completable.fromAction {
        // A later save for the same chapter overwrites the earlier page.
        preferences.edit().putInt(FindLastReadPageNumberUseCase.key(page.chapterId), page.pageNumber).apply()
    }
}

/** Forgets a chapter's page once it is read to the end. */
class ClearLastReadPageNumberUseCase(private val preferences: SharedPreferences) {
    fun execute(chapterId: Int): Completable = Completable.fromAction {
        // Removing a key that is absent changes nothing.
        preferences.edit().remove(FindLastReadPageNumberUseCase.key(chapterId)).apply()
    }
}
