package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.core.ui.view.SelectedBoldTabLayout;

/** Hand-written binding of activity_favorite_history_legacy.xml (the bookshelf). */
public class FavoriteHistoryLegacyBinding extends ViewDataBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final SelectedBoldTabLayout tabLayout;
    @NonNull public final ViewPager viewpager;

    public FavoriteHistoryLegacyBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewpager = root.findViewById(R.id.viewpager);
        setRootTag(root);
    }

    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
