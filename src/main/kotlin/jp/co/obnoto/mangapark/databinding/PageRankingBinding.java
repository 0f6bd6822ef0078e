/*
 * Binds one ranking page. The constructor finds the heading and the list by id, and setRankingItem
 * writes the given name into the heading; the list is left for the caller to fill.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for page_ranking.xml. */
public class PageRankingBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final TextView rankingName;
    @NonNull public final EpoxyRecyclerView recyclerView;

    public PageRankingBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.rankingName = root.findViewById(R.id.ranking_name);
        this.recyclerView = root.findViewById(R.id.recycler_view);
    }

    @NonNull
    public static PageRankingBinding bind(@NonNull View view) {
        return new PageRankingBinding(null, view);
    }

    /**
     * A null name goes straight to setText, which shows empty text.
     */
    public void setRankingItem(String name) {
        rankingName.setText(name);
    }
}
