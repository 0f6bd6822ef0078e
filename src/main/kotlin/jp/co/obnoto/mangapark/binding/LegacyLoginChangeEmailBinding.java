/*
 * Binding for the e-mail change screen that finds its container FrameLayout once when constructed
 * and exposes it as container.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_login_change_email_legacy.xml (the e-mail change host). */
public class LegacyLoginChangeEmailBinding extends HandWrittenBinding {
    @NonNull public final FrameLayout container;

    public LegacyLoginChangeEmailBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        container = root.findViewById(R.id.container);
    }
}
