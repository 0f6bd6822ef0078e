package jp.co.obnoto.mangapark.ui.challenge.list

import androidx.fragment.app.DialogFragment

/** The reader's challenges (ChallengeListViewModel + ChallengeListController). */
class ChallengeListDialog : DialogFragment()
