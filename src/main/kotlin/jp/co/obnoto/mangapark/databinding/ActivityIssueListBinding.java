/*
 * Binds the issue-list screen by reusing ActivitySplashBinding unchanged, so all of its views and
 * behaviour come from that superclass.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import jp.co.obnoto.mangapark.binding.ActivitySplashBinding;

/** Hand-written binding for activity_issue_list.xml: like activity_splash.xml, one fragment container. */
public class ActivityIssueListBinding extends ActivitySplashBinding {
    public ActivityIssueListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
