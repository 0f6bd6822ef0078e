/*
 * Finds the toolbar and the Epoxy list of the purchased volumes screen in the given root, once,
 * and keeps them as final fields; both ids must be in that layout, or findViewById answers null.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_purchased_volume_issue_list.xml (a title's purchased volumes and issues). */
public class PurchasedVolumeIssueListBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final EpoxyRecyclerView recyclerView;

    public PurchasedVolumeIssueListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        recyclerView = root.findViewById(R.id.recycler_view);
    }
}
