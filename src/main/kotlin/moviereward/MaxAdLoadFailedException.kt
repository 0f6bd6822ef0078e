package moviereward

/** No rewarded movie could be loaded (the ad network had none to play). */
class MaxAdLoadFailedException(message: String?) : Exception(message)
