/*
 * Declares the comment screen's one-time messages and reads the episode id out of either kind of
 * ChapterCommentRequest. That when has no else branch, so a new request kind must get a branch
 * there.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest

/** What the comment screen tells the reader once: posted, a message, the help was read. */
sealed class EmailChangeMessage {
    object Sent : EmailChangeMessage()
    data class Message(@StringRes val messageRes: Int) : EmailChangeMessage()
    object Acknowledged : EmailChangeMessage()
}

/** The episode whose comments are asked for. */
internal val ChapterCommentRequest.chapterId: Int
    get() = when (this) {
        is ChapterCommentRequest.Manga -> chapterId
        is ChapterCommentRequest.VoiceDrama -> chapterId
    }
