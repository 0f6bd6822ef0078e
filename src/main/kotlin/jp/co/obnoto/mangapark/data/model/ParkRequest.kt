package jp.co.obnoto.mangapark.data.model

import java.io.Serializable
import proto.api.park.MovieReward

/**
 * A call to the back end that a dialog can repeat: the error dialog carries it, and its retry
 * button hands it back to the screen that made it.
 */
sealed class ParkRequest : Serializable {
    /** Tells the back end how a rewarded movie ended. */
    data class DidFinishMovieRewardRequest(val status: MovieReward.MovieRewardStatus) : ParkRequest()

    /** Asks for the titles last read (the read log). */
    class GetIndexByLastReadRequest : ParkRequest()
}
