/*
 * Turns a list of coin log entries into Epoxy models, one log item and one footer per entry,
 * showing the entry's coin type, amount and formatted date; a null list builds nothing.
 */
package jp.co.obnoto.mangapark.ui.coinlog

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.coinLogItem
import jp.co.obnoto.mangapark.data.model.CoinLog
import jp.co.obnoto.mangapark.footer
import jp.co.obnoto.mangapark.util.TimeFormatter

class CoinLogController : TypedEpoxyController<List<CoinLog>>() {
    override fun buildModels(data: List<CoinLog>?) {
        val data = data ?: return
        data.forEachIndexed { i, coinLog ->
            coinLogItem {
                id("coinLog_$i")
                coinLog(coinLog)
                // Bonus takes precedence when both amounts are nonzero, so bonus 5 with premium 3
                // shows 5 with the bonus icon; when both are zero no icon, color or amount is set.
                if (coinLog.bonus != 0) {
                    icon(R.drawable.navi_coin_bonus)
                    color(R.color.cancan)
                    amount(coinLog.bonus.toString())
                } else if (coinLog.premium != 0) {
                    icon(R.drawable.navi_coin_premium)
                    color(R.color.galliano)
                    amount(coinLog.premium.toString())
                }
                date(TimeFormatter.format(coinLog.date, TimeFormatter.TimeFormat.DATE))
            }
            footer {
                id(this@CoinLogController.modelCountBuiltSoFar)
                span(1)
            }
        }
    }
}
