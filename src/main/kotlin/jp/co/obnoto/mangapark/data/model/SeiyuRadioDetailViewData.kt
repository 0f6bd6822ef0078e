package jp.co.obnoto.mangapark.data.model

import api.proto.radio.RadioDetailResponse

/** What the radio / voice-drama detail screen shows: the title, its episodes and the coin balance. */
sealed class SeiyuRadioDetailViewData(val detail: DramaDetail, val coin: Coin) {
    class RadioViewData(detail: DramaDetail, coin: Coin) : SeiyuRadioDetailViewData(detail, coin)
    class VoiceDoramaViewData(detail: DramaDetail, coin: Coin) : SeiyuRadioDetailViewData(detail, coin)

    companion object {
        /** Voice dramas get their own rows; every other genre is shown as radio. */
        fun create(response: RadioDetailResponse): SeiyuRadioDetailViewData {
            val detail = DramaDetail.create(response)
            val coin = Coin(response.coin.free, response.coin.bonus, response.coin.paid)
            return if (detail.genre == TitleGenre.VOICE_DRAMA) VoiceDoramaViewData(detail, coin) else RadioViewData(detail, coin)
        }
    }
}
