package jp.co.obnoto.mangapark.ui.challenge.list

import qd.Challenge

/** What the challenge list shows. */
data class ChallengeListState(val challenges: List<Challenge>)
