package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding for activity_volume_list.xml (no data-binding compiler here): the fragment container. */
public class VolumeListBinding extends ViewDataBinding {
    @NonNull public final FrameLayout container;

    public VolumeListBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.container = root.findViewById(R.id.container);
        setRootTag(root);
    }

    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
