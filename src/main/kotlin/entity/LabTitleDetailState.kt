package entity

import labtitle.LabTitleDetail

/** The loaded lab title detail as its controller reads it. */
class LabTitleDetailState(private val detail: LabTitleDetail) {
    fun labTitle() = detail.title
    fun description() = detail.title.description
    fun sortOrder() = detail.sortType
    fun currentChapterId() = detail.readingChapter?.id ?: 0
}
