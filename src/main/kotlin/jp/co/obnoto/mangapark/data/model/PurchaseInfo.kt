/*
 * Chooses the caption text and coin icon for a chapter's purchase type.
 */
package jp.co.obnoto.mangapark.data.model

import androidx.annotation.DrawableRes
import jp.co.obnoto.mangapark.R

/** Which coins buy a volume or issue (Chapter.purchaseType), as the end page's purchase caption shows it. */
data class PurchaseInfo(val text: String, @DrawableRes val iconRes: Int) {
    companion object {
        /**
         * EVENT_POINT_P allows bonus coins and PAID_ONLY_P paid coins only; every other type gets
         * empty text and icon 0, Android's null resource id, so there is nothing to draw.
         */
        fun of(type: Chapter.PurchaseType): PurchaseInfo = when (type) {
            Chapter.PurchaseType.EVENT_POINT_P -> PurchaseInfo("ボーナスコインも使えます", R.drawable.navi_coin_bonus)
            Chapter.PurchaseType.PAID_ONLY_P -> PurchaseInfo("有償コインのみ", R.drawable.navi_coin_premium)
            else -> PurchaseInfo("", 0)
        }
    }
}
