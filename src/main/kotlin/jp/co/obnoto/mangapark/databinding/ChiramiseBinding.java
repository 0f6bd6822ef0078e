/*
 * Holds the chiramise layout's title text and carousel, both looked up once by id in the
 * constructor, and copies a ChiramiseData's name into the title. The carousel is only exposed, for
 * callers to fill.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.data.model.ChiramiseData;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for chiramise.xml. */
public class ChiramiseBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final TextView chiramiseName;
    @NonNull public final EpoxyRecyclerView carousel;

    public ChiramiseBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.chiramiseName = root.findViewById(R.id.chiramise_name);
        this.carousel = root.findViewById(R.id.carousel);
    }

    @NonNull
    public static ChiramiseBinding bind(@NonNull View view) {
        return new ChiramiseBinding(null, view);
    }

    /**
     * Only the name is shown here; whoever holds the carousel field supplies its items.
     */
    public void setViewData(ChiramiseData data) {
        chiramiseName.setText(data.getName());
    }
}
