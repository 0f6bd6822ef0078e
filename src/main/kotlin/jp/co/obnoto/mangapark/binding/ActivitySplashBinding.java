/*
 * Binding that holds the splash screen's single FrameLayout, looked up by the container id when
 * constructed.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding for activity_splash.xml (no data-binding compiler here): the fragment container. */
public class ActivitySplashBinding extends HandWrittenBinding {
    @NonNull public final FrameLayout container;

    /**
     * ActivityVolumeDetailBinding and IssueDetailBinding reuse this constructor, so their layouts
     * need a container view too.
     */
    public ActivitySplashBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.container = root.findViewById(R.id.container);
    }
}
