package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import com.airbnb.epoxy.EpoxyRecyclerView;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for small_carousel.xml. */
public class SmallCarouselBinding extends ViewDataBinding {
    @NonNull public final EpoxyRecyclerView carousel;

    public SmallCarouselBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.carousel = root.findViewById(R.id.carousel);

        setRootTag(root);
    }

    @NonNull
    public static SmallCarouselBinding bind(@NonNull View view) {
        return new SmallCarouselBinding(null, view);
    }

    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
