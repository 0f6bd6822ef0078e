package jp.co.obnoto.mangapark.data.model

/** A comment on a title, as the comment list shows it. */
data class Comment(
    val id: Int,
    val userName: String,
    val body: String,
    val likeCount: Int,
    val myLike: Boolean,
    val isMine: Boolean,
    val isHidden: Boolean,
    val createdAt: Long
)
