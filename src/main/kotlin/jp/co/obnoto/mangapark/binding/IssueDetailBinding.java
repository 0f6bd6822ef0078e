/*
 * Binding with no fields of its own; it inherits the container FrameLayout lookup from
 * ActivitySplashBinding.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;

/** Hand-written binding for activity_issue_detail.xml: like activity_splash.xml, one fragment container. */
public class IssueDetailBinding extends ActivitySplashBinding {
    public IssueDetailBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
