/*
 * Turns a list of coin log entries into Epoxy models, adding one log row and then a one-unit
 * vertical spacer for each entry.
 */
package jp.co.obnoto.mangapark.ui.coin_log

import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel
import entity.CoinLog
import format.FormatUtils
import listitem.CoinLogItemModel_

class CoinLogController : TypedEpoxyController<List<CoinLog>>() {

    override fun buildModels(coinsLog: List<CoinLog>?) {
        // A null list builds no models, so the screen shows nothing.
        coinsLog ?: return

        // Ids come from the position, so entry 0 yields coinLog_0 and verticalSpace_0, which keeps
        // ids unique within one build.
        coinsLog.forEachIndexed { index, coinLog ->
            CoinLogItemModel_()
                .id("coinLog_$index")
                .coinLog(coinLog)
                .date(FormatUtils.format(coinLog.date, FormatUtils.Style.DATE))
                .hasFreeCoins(coinLog.freeCoins != 0)
                .freeCoins(coinLog.freeCoins)
                .hasPaidCoins(coinLog.paidCoins != 0)
                .paidCoins(coinLog.paidCoins)
                .addTo(this)

            VerticalSpaceModel()
                .id("verticalSpace_$index")
                .height(1)
                .addTo(this)
        }
    }
}
