/*
 * Finds the subscription list's toolbar, Epoxy list and progress bar once in the given root and
 * keeps them as final fields; each id must be in that layout, since findViewById answers null for
 * a missing one.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_subscription_list.xml (toolbar, list, progress). */
public class SubscriptionListBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final EpoxyRecyclerView recyclerView;
    @NonNull public final ProgressBar progressbar;

    public SubscriptionListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        recyclerView = root.findViewById(R.id.recycler_view);
        progressbar = root.findViewById(R.id.progressbar);
    }
}
