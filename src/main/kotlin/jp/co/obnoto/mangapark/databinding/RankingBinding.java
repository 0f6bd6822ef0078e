/*
 * Binds the ranking screen's gender button and list, both found by id in the constructor.
 * setGenderClickListener attaches the caller's listener to the button alone, and the list is left
 * for the caller to fill.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.TextView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import androidx.annotation.NonNull;
import jp.co.obnoto.mangapark.R;

/** Hand-written stand-in for what the data-binding compiler would generate for ranking.xml. */
public class RankingBinding extends jp.co.obnoto.mangapark.binding.HandWrittenBinding {
    @NonNull public final TextView genderButton;
    @NonNull public final EpoxyRecyclerView recyclerView;

    /**
     * Passes the binding component up unchanged; bind uses null.
     */
    public RankingBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.genderButton = root.findViewById(R.id.gender_button);
        this.recyclerView = root.findViewById(R.id.recycler_view);
    }

    @NonNull
    public static RankingBinding bind(@NonNull View view) {
        return new RankingBinding(null, view);
    }

    /** The gender button reports the audience of the page in view. */
    public void setGenderClickListener(View.OnClickListener listener) {
        genderButton.setOnClickListener(listener);
    }
}
