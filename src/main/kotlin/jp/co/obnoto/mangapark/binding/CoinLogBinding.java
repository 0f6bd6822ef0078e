package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_coin_log.xml (the frame the coin log fragment goes in). */
public class CoinLogBinding extends ViewDataBinding {
    @NonNull public final FrameLayout contentFrame;

    public CoinLogBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        contentFrame = root.findViewById(R.id.content_frame);
        setRootTag(root);
    }

    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
