/*
 * Binds the top screen's drawer, whose root view must itself be the DrawerLayout, and nests a
 * TopContentsBinding for the included contents view. setPresenter wires the two floating buttons
 * of those contents to the presenter; until it is called they get no click listener from this
 * class.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.view.top.TopPresenter;

/**
 * Hand-written binding of activity_top_legacy.xml: the drawer, its navigation view and the
 * included contents. The layout variable presenter takes the read-log and movie-reward buttons'
 * clicks.
 */
public class TopActivityBinding extends HandWrittenBinding {
    @NonNull public final DrawerLayout drawerLayout;
    @NonNull public final NavigationView navView;
    @NonNull public final TopContentsBinding contents;
    @Nullable private TopPresenter presenter;

    public TopActivityBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        // A root of any other type throws ClassCastException here.
        drawerLayout = (DrawerLayout) root;
        navView = root.findViewById(R.id.nav_view);
        // The nested binding gets the same binding component and the view with id contents as its
        // root.
        contents = new TopContentsBinding(bindingComponent, root.findViewById(R.id.contents));
    }

    @Nullable public TopPresenter getPresenter() { return presenter; }

    public void setPresenter(@Nullable TopPresenter presenter) {
        this.presenter = presenter;
        contents.readLogFab.setOnClickListener(presenter == null ? null : v -> presenter.onLastReadRequested());
        contents.movieRewardFab.setOnClickListener(presenter == null ? null : v -> presenter.onBonusCoinClicked());
    }
}
