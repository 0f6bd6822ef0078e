/*
 * Binding for a radio list section: a heading TextView and an Epoxy list looked up once, plus
 * setters that store a string or icon resource id and push it onto the heading at once.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for item_list_radio.xml. */
public class ItemListRadioBinding extends HandWrittenBinding {
    @NonNull public final TextView title;
    @NonNull public final EpoxyRecyclerView list;
    private int titleResId;
    private int iconResId;

    public ItemListRadioBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.title = root.findViewById(R.id.radio_section_title);
        this.list = root.findViewById(R.id.radio_section_list);
    }

    @NonNull
    public static ItemListRadioBinding bind(@NonNull View view) {
        // Passes no binding component; the view must be the section's root so both ids resolve
        // under it.
        return new ItemListRadioBinding(null, view);
    }

    public int getTitleResId() { return titleResId; }

    /** The section's heading. */
    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        // setText with a resource id resolves it at once, so an id that is not a string resource,
        // 0 included, throws Resources.NotFoundException.
        title.setText(titleResId);
    }

    public int getIconResId() { return iconResId; }

    /** The icon before the heading. */
    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
        // The icon goes in the left slot at its intrinsic size; 0 removes it, and the top, right
        // and bottom slots are always cleared.
        title.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
    }
}
