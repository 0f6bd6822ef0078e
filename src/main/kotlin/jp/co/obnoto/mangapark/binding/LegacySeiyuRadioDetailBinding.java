/*
 * Finds the seven views of the radio detail screen once, in the constructor, and holds them in
 * final fields for the screen's code to use. Each lookup searches the given root, so every id must
 * be in the inflated layout: findViewById answers null for a missing id, and the field would then
 * break its @NonNull mark.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.airbnb.epoxy.EpoxyRecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding for activity_seiyu_radio_detail_legacy.xml: header, toolbar, episode list. */
public class LegacySeiyuRadioDetailBinding extends HandWrittenBinding {
    @NonNull public final CoordinatorLayout rootLayout;
    @NonNull public final AppBarLayout appBar;
    @NonNull public final CollapsingToolbarLayout collapsingToolbar;
    @NonNull public final ImageView headerImage;
    @NonNull public final Toolbar toolbar;
    @NonNull public final EpoxyRecyclerView recyclerView;
    @NonNull public final TextView lackButton;

    /**
     * The root is the inflated layout itself; bindingComponent is only handed on to
     * HandWrittenBinding.
     */
    public LegacySeiyuRadioDetailBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.rootLayout = root.findViewById(R.id.radio_root_layout);
        this.appBar = root.findViewById(R.id.radio_app_bar);
        this.collapsingToolbar = root.findViewById(R.id.radio_collapsing_toolbar);
        this.headerImage = root.findViewById(R.id.radio_header_image);
        this.toolbar = root.findViewById(R.id.radio_toolbar);
        this.recyclerView = root.findViewById(R.id.radio_recycler_view);
        this.lackButton = root.findViewById(R.id.radio_lack_button);
    }
}
