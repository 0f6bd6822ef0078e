package ke

import qd.Challenge

/** What the challenge list shows. */
data class ChallengeListState(val challenges: List<Challenge>)
