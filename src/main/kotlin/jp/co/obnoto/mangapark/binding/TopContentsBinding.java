/*
 * Finds the top shell's toolbar, search button, tab row, pager and two floating buttons once in
 * the given root, which TopActivityBinding passes as its included contents view; nothing here sets
 * a listener.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.view.top.CustomFloatingActionButton;
import jp.co.obnoto.mangapark.view.top.SearchButton;

/** Hand-written binding of top_contents.xml (the top shell's toolbar, tabs, pages and buttons). */
public class TopContentsBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final SearchButton searchButton;
    @NonNull public final TabLayout tabs;
    @NonNull public final ViewPager viewPager;
    /**
     * Once TopActivityBinding.setPresenter has run, readLogFab's taps go to the presenter's
     * onLastReadRequested and movieRewardFab's to onBonusCoinClicked; a null presenter clears
     * both.
     */
    @NonNull public final CustomFloatingActionButton readLogFab;
    @NonNull public final CustomFloatingActionButton movieRewardFab;

    public TopContentsBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        searchButton = root.findViewById(R.id.search_button);
        tabs = root.findViewById(R.id.tabs);
        viewPager = root.findViewById(R.id.view_pager);
        readLogFab = root.findViewById(R.id.read_log_fab);
        movieRewardFab = root.findViewById(R.id.movie_reward_fab);
    }
}
