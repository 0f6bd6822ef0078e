/*
 * Binds a store section heading. The constructor finds the name, the "more" text and the list by
 * id, setViewData writes only the data's name, and setOnClickListener puts the caller's listener
 * on the "more" text alone.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.data.model.StoreData;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for store.xml. */
public class StoreBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final TextView storeName;
    @NonNull public final TextView storeMore;
    @NonNull public final EpoxyRecyclerView recyclerView;

    public StoreBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.storeName = root.findViewById(R.id.store_name);
        this.storeMore = root.findViewById(R.id.store_more);
        this.recyclerView = root.findViewById(R.id.recycler_view);
    }

    @NonNull
    public static StoreBinding bind(@NonNull View view) {
        return new StoreBinding(null, view);
    }

    /**
     * The list is not filled from data here; the caller supplies recyclerView's items.
     */
    public void setViewData(StoreData data) {
        storeName.setText(data.getName());
    }

    /** Taps on "more". */
    public void setOnClickListener(View.OnClickListener listener) {
        storeMore.setOnClickListener(listener);
    }
}
