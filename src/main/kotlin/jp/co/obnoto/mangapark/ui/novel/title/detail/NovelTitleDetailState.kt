/*
 * Wraps one loaded novel detail with a synopsis flag, reading every value live from it;
 * readChapterId falls back to 0 when nothing has been read.
 */
package jp.co.obnoto.mangapark.ui.novel.title.detail

import noveldetail.NovelTitleDetail

/** The loaded novel title detail as its controller reads it; [isSynopsisOpen] shows the whole synopsis. */
class NovelTitleDetailState(private val detail: NovelTitleDetail, val isSynopsisOpen: Boolean) {
    val novelTitle get() = detail.title
    val title get() = detail.title
    val banners get() = detail.banners
    val sortOrder get() = detail.sortType
    val readChapterId get() = detail.currentChapter?.id ?: 0
}
