/*
 * Holds the time sale list's Epoxy list and footer, found once in the given root, and routes
 * footer taps to a listener the screen sets.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for time_sale_comic_list.xml. */
public class TimeSaleComicListBinding extends HandWrittenBinding {
    @NonNull public final EpoxyRecyclerView recyclerView;
    @NonNull public final TextView footer;

    public TimeSaleComicListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.recyclerView = root.findViewById(R.id.recycler_view);
        this.footer = root.findViewById(R.id.footer);
    }

    @NonNull
    public static TimeSaleComicListBinding bind(@NonNull View view) {
        // Binds an already inflated view; no binding component is passed.
        return new TimeSaleComicListBinding(null, view);
    }

    /**
     * Kept so getFooterClickListener can answer what setFooterClickListener last installed; null
     * until then.
     */
    private View.OnClickListener footerClickListener;

    public View.OnClickListener getFooterClickListener() {
        return footerClickListener;
    }

    /** Taps on the footer under the list. */
    public void setFooterClickListener(View.OnClickListener listener) {
        footerClickListener = listener;
        // A null listener removes the footer's tap handling.
        footer.setOnClickListener(listener);
    }
}
