package domain

import jp.co.obnoto.mangapark.data.model.Chapter

/** A chapter's access kind: another name for Chapter.AccessState. */
typealias AccessType = Chapter.AccessState

/** Order of a title's chapters. */
enum class SortType { ASC, DESC }

/** A tag of a title; its titles are listed by the search results by genre. */
data class Tag(val id: Int, val name: String)

/** The manga title detail the controller draws (one type with the view model's TitleDetailData). */
typealias MangaTitleDetail = titledetail.TitleDetailData
