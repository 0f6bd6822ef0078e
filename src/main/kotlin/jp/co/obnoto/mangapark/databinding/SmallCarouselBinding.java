/*
 * Exposes the small carousel layout's single list, found once by id in the constructor. bind wraps
 * an already inflated view with a null binding component, and no data is set here.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import com.airbnb.epoxy.EpoxyRecyclerView;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for small_carousel.xml. */
public class SmallCarouselBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final EpoxyRecyclerView carousel;

    public SmallCarouselBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.carousel = root.findViewById(R.id.carousel);
    }

    @NonNull
    public static SmallCarouselBinding bind(@NonNull View view) {
        return new SmallCarouselBinding(null, view);
    }
}
