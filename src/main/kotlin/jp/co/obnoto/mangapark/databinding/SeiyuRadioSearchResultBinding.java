/*
 * Looks up the seiyu radio search result screen's toolbar, result list and empty-state layout
 * once, in the constructor. Callers decide which of the list and the empty view to show, and they
 * fill the list themselves.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.binding.HandWrittenBinding;

/** Hand-written binding for activity_seiyu_radio_search_result.xml: toolbar, result list, empty view. */
public class SeiyuRadioSearchResultBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final RecyclerView recycler;
    @NonNull public final RelativeLayout emptyRelative;

    public SeiyuRadioSearchResultBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.toolbar = root.findViewById(R.id.radio_search_toolbar);
        this.recycler = root.findViewById(R.id.radio_search_recycler);
        this.emptyRelative = root.findViewById(R.id.radio_search_empty);
    }
}
