/*
 * Looks up the bookshelf screen's toolbar, tab layout and view pager once, in the constructor, so
 * callers can connect the tabs to the pager themselves. It sets no data and registers no
 * listeners.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.binding.HandWrittenBinding;
import jp.co.obnoto.mangapark.core.ui.view.SelectedBoldTabLayout;

/** Hand-written binding of activity_favorite_history_legacy.xml (the bookshelf). */
public class FavoriteHistoryLegacyBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final SelectedBoldTabLayout tabLayout;
    @NonNull public final ViewPager viewpager;

    /**
     * findViewById searches the whole tree under root, so each id must appear there once for the
     * intended view to be found.
     */
    public FavoriteHistoryLegacyBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewpager = root.findViewById(R.id.viewpager);
    }
}
