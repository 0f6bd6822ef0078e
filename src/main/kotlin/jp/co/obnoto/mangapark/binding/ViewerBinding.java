/*
 * Looks up the one container view once in the given root and keeps it in a final field; the id
 * must be in that layout.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_manga_viewer.xml (the frame the viewer fragment goes in). */
public class ViewerBinding extends HandWrittenBinding {
    @NonNull public final FrameLayout container;

    public ViewerBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        container = root.findViewById(R.id.container);
    }
}
