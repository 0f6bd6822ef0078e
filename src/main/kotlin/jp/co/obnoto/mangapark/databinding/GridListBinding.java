/*
 * Binds a titled grid section. The constructor finds the heading, its link text and the list by
 * id, setGridData writes the grid's name and link label, and setClickListener makes only the link
 * label tappable.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.data.model.GridListModel;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for grid_list.xml. */
public class GridListBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final TextView gridName;
    @NonNull public final TextView gridLink;
    @NonNull public final EpoxyRecyclerView recyclerView;

    public GridListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.gridName = root.findViewById(R.id.grid_name);
        this.gridLink = root.findViewById(R.id.grid_link);
        this.recyclerView = root.findViewById(R.id.recycler_view);
    }

    @NonNull
    public static GridListBinding bind(@NonNull View view) {
        return new GridListBinding(null, view);
    }

    /**
     * The label is read from grid.getLink(), so the grid passed in must carry a link. The list's
     * items are not touched here.
     */
    public void setGridData(GridListModel.Grid grid) {
        gridName.setText(grid.getName());
        gridLink.setText(grid.getLink().getText());
    }

    /** Taps on the heading's link. */
    public void setClickListener(View.OnClickListener listener) {
        gridLink.setOnClickListener(listener);
    }
}
