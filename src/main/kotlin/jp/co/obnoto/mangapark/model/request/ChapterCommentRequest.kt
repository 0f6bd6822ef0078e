/*
 * Names a manga or voice drama chapter for a comment screen; Serializable, so it can travel as an
 * intent extra.
 */
package jp.co.obnoto.mangapark.model.request

import java.io.Serializable

/** The chapter whose comments a comment screen shows. */
sealed class ChapterCommentRequest : Serializable {
    data class Manga(val chapterId: Int, val mangaId: Int, val mangaTitle: String) : ChapterCommentRequest()

    data class VoiceDrama(val chapterId: Int, val titleId: Int, val title: String) : ChapterCommentRequest()
}
