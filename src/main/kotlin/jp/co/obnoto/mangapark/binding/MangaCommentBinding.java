/*
 * Looks up the comment screen's views and keeps the text field's content flowing into whatever
 * presenter is set. The constructor installs one TextWatcher on bodyEdit for the binding's whole
 * life; setPresenter only swaps the target the watcher reads at each edit, so the presenter may be
 * set, replaced or cleared at any time.
 */
package jp.co.obnoto.mangapark.binding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.view.manga.comment.LegacyMangaCommentPresenter;

/**
 * Hand-written binding of activity_manga_comment_legacy.xml: the comment list, the text field
 * (its text goes to the presenter's body, as the layout's two-way binding would) and the post button.
 */
public class MangaCommentBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final EpoxyRecyclerView recyclerView;
    @NonNull public final EditText bodyEdit;
    @NonNull public final Button postButton;
    @NonNull public final TextView postWordLengthText;
    /**
     * Null until setPresenter; while null, edits are dropped, and text typed before a presenter is
     * set is not sent when it arrives.
     */
    private LegacyMangaCommentPresenter presenter;

    public MangaCommentBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        recyclerView = root.findViewById(R.id.recycler_view);
        bodyEdit = root.findViewById(R.id.body_edit);
        postButton = root.findViewById(R.id.post_button);
        postWordLengthText = root.findViewById(R.id.post_word_length_text);
        bodyEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs after every change, typed or set in code: typing "ab" calls setBody("a") and
            // then setBody("ab"), always with the whole text.
            @Override public void afterTextChanged(Editable s) {
                if (presenter != null) presenter.setBody(s.toString());
            }
        });
    }

    public LegacyMangaCommentPresenter getPresenter() { return presenter; }

    public void setPresenter(LegacyMangaCommentPresenter presenter) { this.presenter = presenter; }
}
