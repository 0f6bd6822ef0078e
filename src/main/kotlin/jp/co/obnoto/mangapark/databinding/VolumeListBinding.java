/*
 * Binds the volume-list screen by reusing ActivitySplashBinding unchanged, so all of its views and
 * behaviour come from that superclass.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import jp.co.obnoto.mangapark.binding.ActivitySplashBinding;

/** Hand-written binding for activity_volume_list.xml: like activity_splash.xml, one fragment container. */
public class VolumeListBinding extends ActivitySplashBinding {
    public VolumeListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
