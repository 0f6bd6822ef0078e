/*
 * Binding that looks up the lab title list screen's views once in the constructor: the toolbar,
 * the list, a progress bar and an included empty view wrapped in Empty. Callers reach the no-data
 * text through empty.noDataTextView rather than searching the root again.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding for activity_lab_title_list.xml: toolbar, list, progress and the empty view. */
public class ActivityLabTitleListBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final RecyclerView recyclerView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final Empty empty;

    /** The included empty view. */
    public static class Empty {
        @NonNull public final View root;
        @NonNull public final TextView noDataTextView;

        /**
         * Searches only inside the included view, so no_data_text_view needs to exist there, not
         * elsewhere on the screen.
         */
        Empty(View root) {
            this.root = root;
            this.noDataTextView = root.findViewById(R.id.no_data_text_view);
        }
    }

    public ActivityLabTitleListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.toolbar = root.findViewById(R.id.lab_list_toolbar);
        this.recyclerView = root.findViewById(R.id.lab_list_recycler_view);
        this.progressBar = root.findViewById(R.id.lab_list_progress_bar);
        this.empty = new Empty(root.findViewById(R.id.lab_list_empty));
    }
}
