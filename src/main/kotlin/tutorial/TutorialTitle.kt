/*
 * Pairs a recommendation entry with its title, and keeps the last loaded list in one shared field
 * that the extension function reads.
 */
package tutorial

import jp.co.obnoto.mangapark.data.model.TitleIndex

/** A title the tutorial recommends: its entry in the recommendation list ([item]) and the title. */
data class TutorialTitle(val item: Item, val titleIndex: TitleIndex) {
    data class Item(val key: String)

    /**
     * Returns the same object as titleIndex, under another name.
     */
    val title: TitleIndex get() = titleIndex

    /**
     * Because latest is volatile, a list assigned on one thread is seen by readers on any other.
     */
    companion object {
        /** The recommended titles of the last load (GetTutorialTitlesUseCase). */
        @Volatile
        var latest: List<TutorialTitle> = emptyList()
    }
}

/** The tutorial's recommended titles as last loaded; none before the first load. */
fun TitleIndex.Factory.tutorialTitles(): List<TutorialTitle> = TutorialTitle.latest
