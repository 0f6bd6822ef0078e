/*
 * Binding that adds nothing to ActivitySplashBinding: its inherited container field is found by
 * the same container id in the volume detail layout.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import jp.co.obnoto.mangapark.binding.ActivitySplashBinding;

/** Hand-written binding for activity_volume_detail.xml: like activity_splash.xml, one fragment container. */
public class ActivityVolumeDetailBinding extends ActivitySplashBinding {
    public ActivityVolumeDetailBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
