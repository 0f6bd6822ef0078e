/*
 * Handles taps on chapter rows of the legacy gravure detail list. It opens a new detail screen for
 * the tapped chapter, then releases the player and finishes the current screen.
 */
package jp.co.obnoto.mangapark.view.gravure.detail

import android.view.View
import jp.co.obnoto.mangapark.binding.GravureDetailLegacyBinding
import protocol.api.response.GravureDetailResponse

class ChapterClickListener(private val binding: GravureDetailLegacyBinding,
                           private val activity: LegacyGravureDetailActivity,
                           response: GravureDetailResponse) : View.OnClickListener {

    override fun onClick(view: View) {
        // The shared bannerClicked flag lets only the first tap through. It is never cleared here,
        // since this screen closes.
        if (!activity.bannerClicked) {
            //リストビュー選択時フラグ
            activity.bannerClicked = true
            // The tapped view must be a direct child of listRecyclerView whose holder is the
            // legacy adapter's ViewHolder, or the cast throws.
            val viewHolder = binding.listRecyclerView.getChildViewHolder(view) as LegacyGravureDetailAdapter.ViewHolder
            val chapterId = viewHolder.chapterId
            val intent = LegacyGravureDetailActivity.createIntent(
                activity.applicationContext,
                chapterId
            )
            activity.startActivity(intent)
            // プレイヤーを開放
            activity.presenter.release()
            activity.finish()
        }
    }
}
