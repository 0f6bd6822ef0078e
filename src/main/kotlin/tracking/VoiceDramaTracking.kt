/*
 * Keeps one process-wide chapter id under the object's lock, so the check and the update happen
 * together; send also runs under that lock.
 */
package tracking

/**
 * Reports a voice-drama episode view once per episode: repeated calls for the episode last reported
 * (a resume, a reload) and calls before the title name is known send nothing.
 */
object VoiceDramaTracking {
    private var lastChapterId: Int? = null

    @Synchronized
    fun track(chapterId: Int, titleId: Int?, titleName: String?, send: (chapterId: Int, titleId: Int, titleName: String) -> Unit) {
        // Only the last chapter is remembered: chapters A, B, A send three times.
        if (titleId == null || titleName == null || chapterId == lastChapterId) return
        lastChapterId = chapterId
        send(chapterId, titleId, titleName)
    }
}
