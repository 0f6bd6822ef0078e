/*
 * Builds the detail screen's data from one radio detail response. DramaDetail.create supplies the
 * title and episodes, and the response's coin and balance become Coin values. The genre picks the
 * subclass; the two subclasses carry the same fields, so only the subclass marks a voice drama.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.radio.RadioDetailResponse

/** What the radio / voice-drama detail screen shows: the title, its episodes, the coins the call brought and the balance. */
sealed class SeiyuRadioDetailViewData(val detail: DramaDetail, val coin: Coin, val balance: Coin) {
    class RadioViewData(detail: DramaDetail, coin: Coin, balance: Coin) : SeiyuRadioDetailViewData(detail, coin, balance)
    class VoiceDoramaViewData(detail: DramaDetail, coin: Coin, balance: Coin) : SeiyuRadioDetailViewData(detail, coin, balance)

    companion object {
        /** Voice dramas get their own rows; every other genre is shown as radio. */
        fun create(response: RadioDetailResponse): SeiyuRadioDetailViewData {
            val detail = DramaDetail.create(response)
            // Coin takes free, bonus and paid in that order; balance is built the same way.
            val coin = Coin(response.coin.free, response.coin.bonus, response.coin.paid)
            val balance = Coin(response.balance.free, response.balance.bonus, response.balance.paid)
            // For example, VOICE_DRAMA gives VoiceDoramaViewData, while RADIO or NONE gives
            // RadioViewData.
            return if (detail.genre == TitleGenre.VOICE_DRAMA) VoiceDoramaViewData(detail, coin, balance) else RadioViewData(detail, coin, balance)
        }
    }
}
