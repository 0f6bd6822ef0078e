/*
 * Finds the reward top screen's container frame once by id and exposes it. No data or listeners
 * are bound, and no other view is reachable.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.binding.HandWrittenBinding;

/** Hand-written binding of activity_reward_top.xml (the frame the page's fragment goes in). */
public class RewardTopBinding extends HandWrittenBinding {
    @NonNull public final FrameLayout container;

    public RewardTopBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        container = root.findViewById(R.id.container);
    }
}
