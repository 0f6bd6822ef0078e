/*
 * Binding for the seiyu search section holding only its Epoxy list, looked up by the
 * seiyu_search_list id.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import androidx.annotation.NonNull;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for item_list_seiyu_search.xml. */
public class ItemListSeiyuSearchBinding extends HandWrittenBinding {
    @NonNull public final EpoxyRecyclerView list;

    public ItemListSeiyuSearchBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.list = root.findViewById(R.id.seiyu_search_list);
    }

    @NonNull
    public static ItemListSeiyuSearchBinding bind(@NonNull View view) {
        // Entry point for an already inflated view; it passes null as the binding component, which
        // HandWrittenBinding hands on to ViewDataBinding.
        return new ItemListSeiyuSearchBinding(null, view);
    }
}
