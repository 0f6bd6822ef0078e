/*
 * Finds the reward detail screen's container frame once by id and exposes it; no data or listeners
 * are bound.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.binding.HandWrittenBinding;

/** Hand-written binding of activity_reward_detail.xml (the frame the page's fragment goes in). */
public class RewardDetailBinding extends HandWrittenBinding {
    @NonNull public final FrameLayout container;

    public RewardDetailBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        // This is the only view looked up, so no other view in the layout is reachable through the
        // binding.
        container = root.findViewById(R.id.container);
    }
}
