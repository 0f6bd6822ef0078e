/*
 * Adds nothing to ActivitySplashBinding: the store list uses the same views, found by the same
 * constructor.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;

/** Hand-written binding for activity_store_list.xml: like activity_splash.xml, one fragment container. */
public class StoreListActivityBinding extends ActivitySplashBinding {
    public StoreListActivityBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
