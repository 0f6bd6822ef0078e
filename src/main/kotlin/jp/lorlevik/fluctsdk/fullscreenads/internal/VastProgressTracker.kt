/*
 * Turns the player's polled position into VAST progress callbacks. start posts tick on the
 * dispatcher. Each tick reads the position and fires every built-in milestone and custom offset it
 * has reached. It then reposts itself every 100 ms, until stop clears running and cancels the
 * pending tick. Offsets added with addCustomProgress are grouped by millisecond and reported
 * together.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal

/**
 * Polls the player's position while started and reports each VAST progress point once: start,
 * the three quartiles, completion (all of [duration] milliseconds) and the custom offsets.
 */
class VastProgressTracker(
    private val listener: Listener,
    private val videoPlayer: VideoPlayer,
    private val dispatcher: HandlerDispatcher,
    private val duration: Long,
) {
    interface Listener {
        fun videoViewStarted()
        fun videoViewReachedFirstQuartile()
        fun videoViewReachedMidpoint()
        fun videoViewReachedThirdQuartile()
        fun videoViewReachedComplete()
        fun videoViewReachedProgressOffset(uris: List<String>)
    }

    interface VideoPlayer {
        fun getCurrentPosition(): Long
    }

    /**
     * For a 10000 ms duration the points are 1, 2500, 5000, 7500 and 10000 ms, fired in this
     * list's order.
     */
    private val milestones: List<Pair<Long, () -> Unit>> = listOf(
        1L to listener::videoViewStarted,
        duration / 4 to listener::videoViewReachedFirstQuartile,
        duration / 2 to listener::videoViewReachedMidpoint,
        duration * 3 / 4 to listener::videoViewReachedThirdQuartile,
        duration to listener::videoViewReachedComplete,
    )
    private var reachedMilestones = 0
    private val customProgress = sortedMapOf<Long, MutableList<String>>()
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            val position = videoPlayer.getCurrentPosition()
            // The index only moves forward, so each milestone fires once. In that example, a first
            // tick at 5200 ms fires start, first quartile and midpoint together.
            while (reachedMilestones < milestones.size && position >= milestones[reachedMilestones].first) {
                milestones[reachedMilestones++].second()
            }
            // headMap(position + 1) is a view of the offsets at or below position. Clearing it
            // removes them from customProgress, so each offset's URIs are reported only once.
            val reached = customProgress.headMap(position + 1)
            if (reached.isNotEmpty()) {
                val uris = reached.values.flatten()
                reached.clear()
                listener.videoViewReachedProgressOffset(uris)
            }
            if (running) dispatcher.postDelayed(this, INTERVAL_MILLIS)
        }
    }

    fun addCustomProgress(offsetMillis: Int, uri: String) {
        customProgress.getOrPut(offsetMillis.toLong()) { mutableListOf() }.add(uri)
    }

    fun start() {
        if (running) return
        running = true
        dispatcher.postDelayed(tick, 0)
    }

    fun stop() {
        running = false
        dispatcher.cancel(tick)
    }

    private companion object {
        const val INTERVAL_MILLIS = 100L
    }
}
