package jp.co.obnoto.mangapark.ui.challenge.list


/** What the challenge list shows. */
data class ChallengeListState(val challenges: List<Challenge>)
