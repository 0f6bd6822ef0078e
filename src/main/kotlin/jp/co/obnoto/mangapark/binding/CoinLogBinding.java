/*
 * Binding for the coin log screen that looks up the content_frame FrameLayout once at construction
 * and exposes it as contentFrame.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_coin_log.xml (the frame the coin log fragment goes in). */
public class CoinLogBinding extends HandWrittenBinding {
    @NonNull public final FrameLayout contentFrame;

    public CoinLogBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        contentFrame = root.findViewById(R.id.content_frame);
    }
}
