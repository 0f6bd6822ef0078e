/*
 * Binds a wide section made of a heading, an action label and a carousel. setItems writes the
 * section's name and its action's text, setOnClickListener makes only the action label tappable,
 * and the caller fills the carousel.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.data.model.WideMultipleSection;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for wide_multi.xml. */
public class WideMultiBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final TextView sectionName;
    @NonNull public final TextView sectionAction;
    @NonNull public final EpoxyRecyclerView carousel;

    public WideMultiBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.sectionName = root.findViewById(R.id.section_name);
        this.sectionAction = root.findViewById(R.id.section_action);
        this.carousel = root.findViewById(R.id.carousel);
    }

    @NonNull
    public static WideMultiBinding bind(@NonNull View view) {
        return new WideMultiBinding(null, view);
    }

    /**
     * The label is read from items.getAction().getText(), so every section passed here must carry
     * an action.
     */
    public void setItems(WideMultipleSection.Items items) {
        sectionName.setText(items.getName());
        sectionAction.setText(items.getAction().getText());
    }

    /** Taps on the heading's action. */
    public void setOnClickListener(View.OnClickListener listener) {
        sectionAction.setOnClickListener(listener);
    }
}
