/*
 * Finds the search top's views once, in the constructor, and keeps them as final fields: the
 * toolbar, the text field, four category buttons and two RecyclerViews. Each id must be in the
 * given root, since findViewById answers null for one that is missing.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_search_top_legacy.xml (the search top). */
public class SearchTopLegacyBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final EditText editText;
    @NonNull public final Button categoryBoysGirls;
    @NonNull public final Button categoryGirls;
    @NonNull public final Button categoryOriginal;
    @NonNull public final Button categoryZenwa;
    /**
     * list and historyList are separate RecyclerViews; each needs its own adapter and layout
     * manager before it shows anything.
     */
    @NonNull public final RecyclerView list;
    @NonNull public final RecyclerView historyList;

    public SearchTopLegacyBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        editText = root.findViewById(R.id.edit_text);
        categoryBoysGirls = root.findViewById(R.id.category_boys_girls);
        categoryGirls = root.findViewById(R.id.category_girls);
        categoryOriginal = root.findViewById(R.id.category_original);
        categoryZenwa = root.findViewById(R.id.category_zenwa);
        list = root.findViewById(R.id.list);
        historyList = root.findViewById(R.id.history_list);
    }
}
