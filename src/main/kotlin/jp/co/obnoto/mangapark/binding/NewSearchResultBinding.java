/*
 * Finds the toolbar, tab row and pager of the new search result screen in the given root and keeps
 * them as final fields; each id must exist there, since findViewById answers null otherwise.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.core.ui.view.SelectedBoldTabLayout;

/** Hand-written binding of activity_new_search_result.xml (a search result's toolbar, tabs and pages). */
public class NewSearchResultBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final SelectedBoldTabLayout tabs;
    @NonNull public final ViewPager viewpager;

    public NewSearchResultBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        tabs = root.findViewById(R.id.tab_layout);
        viewpager = root.findViewById(R.id.viewpager);
    }
}
