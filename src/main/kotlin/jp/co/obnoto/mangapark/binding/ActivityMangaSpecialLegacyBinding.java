/*
 * Binding for the special screen that resolves the app bar, its collapsing toolbar, the main
 * visual image, the toolbar and the Epoxy list from the root once in the constructor, so callers
 * use fields instead of findViewById.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import com.airbnb.epoxy.EpoxyRecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding for activity_manga_special_legacy.xml: the collapsing bar with the main visual, and the list. */
public class ActivityMangaSpecialLegacyBinding extends HandWrittenBinding {
    @NonNull public final AppBarLayout appBar;
    @NonNull public final CollapsingToolbarLayout collapsingToolbar;
    @NonNull public final ImageView mainvisualImage;
    @NonNull public final Toolbar toolbar;
    @NonNull public final EpoxyRecyclerView recyclerView;

    public ActivityMangaSpecialLegacyBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.appBar = root.findViewById(R.id.app_bar);
        this.collapsingToolbar = root.findViewById(R.id.collapsing_toolbar);
        this.mainvisualImage = root.findViewById(R.id.mainvisual_image);
        this.toolbar = root.findViewById(R.id.toolbar);
        this.recyclerView = root.findViewById(R.id.recycler_view);
    }
}
